package com.telsafen.android.select;

import android.content.res.Resources;
import android.text.Spanned;

import com.telsafen.android.solitaires.BitStack;
import com.telsafen.android.solitaires.Demo;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.GamePlay_Type0;
import com.telsafen.android.solitaires.GamePlay_Type1;
import com.telsafen.android.solitaires.GamePlay_Type2;
import com.telsafen.android.solitaires.R;
import com.telsafen.android.ui.LaunchActivity;
import com.telsafen.android.ui.RulesTextBuilder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Built-in game entry read from one packed little-endian record in games_list; Position and the
 * sizes are byte offsets into games_data.
 */
final public class BuildinGameInfo extends GameListElement {

	final private int mId;
	final private String mName;
	private int mCustomization;

	final public int Type;	
	final public int Probability;
	final public int Complexity;
	final public int Position;
	final public int RuleSize;
	final public int DemoSize;
	final public int HelpSize;
	
	BuildinGameInfo(Resources resources, InputStream input, int id) throws IOException {
		mCustomization = 0;
		mId = id;
		// string ids in the data are offsets from the first string resource id
		mName = resources.getString(2131230720 + readWord(input));

		// One packed byte: bits 0-1 Type, 2-3 Probability, 4-7 Complexity. Example: 0x5E gives
		// Type 2, Probability 3, Complexity 5.
		int data = input.read();
		Type = data & 0x3;
		Probability = (data >> 2) & 0x3;
		Complexity = (data >> 4) & 0xF;
		Position = readDword(input);
		RuleSize = readWord(input);
		DemoSize = readWord(input);
		HelpSize = readWord(input);
	}

	/**
	 * Little-endian 32-bit read; bytes 01 02 03 04 give 0x04030201. The top byte is not masked
	 * because the shift by 24 already places it.
	 */
	private final int readDword(InputStream input) throws IOException {
	   	int result = (input.read() & 0xFF); 
		result |= (input.read() & 0xFF) << 8;
		result |= (input.read() & 0xFF) << 16;
		return result | (input.read() << 24);   
	}

	/**
	 * Little-endian 16-bit read, result 0..65535; bytes 34 12 give 0x1234.
	 */
	private final int readWord(InputStream input) throws IOException {
	   	int result = (input.read() & 0xFF); 
		return result | ((input.read() & 0xFF) << 8);   
	}
	
	/**
	 * Bits 8-11 of the id are the group number; id 0x0305 is group 3, a carpet game.
	 */
	public int getGroupNumber() {
		return (mId >> 8) & 0xF;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public boolean isCarpetType() {
		return getGroupNumber() == 0x03;
	}

	@Override
	public boolean isPyramidType() {
		return getGroupNumber() == 0x09;
	}

	@Override
	public boolean isCustomizable() {
		return true;
	}

	@Override
	public int getCustomization() {
		return mCustomization;
	}

	@Override
	public void setCustomization(int customization) {
		mCustomization = customization;
	}

	@Override
	public GamePlay createGamePlay(GamePage page) {
		// An unknown Type, or an IOException from a constructor, returns null.
		GamePlay result = null;
		try {
			switch (Type) {
				case 0 : result = new GamePlay_Type0(page, this); break;
				case 1 : result = new GamePlay_Type1(page, this); break;
				case 2 : result = new GamePlay_Type2(page, this); break;
			} 
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public Demo createDemo(GamePage page) {
		Demo result = null;
		try {
			result = new Demo(page, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public String getAuthor(LaunchActivity context) {
		return null;
	}

	@Override
	public String getComment(LaunchActivity context) {
		return null;
	}

	@Override
	public String getPurpose(LaunchActivity context) {
		Resources resources = context.getResources();
		BitStack data = null;
		
		// Skips this game's rule and demo blocks to reach the following data.
		int position = Position + RuleSize + DemoSize;
		
		try {
			InputStream games_data = resources.openRawResource(R.raw.games_data);
			games_data.skip(position);
			byte[] buf = new byte[RuleSize];
			games_data.read(buf);
			data = new BitStack(buf);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// The first packed value is the purpose string offset.
		int purpose = data.getInt(8, 12);
		return context.getString(2131230720 + purpose);
	}
	
	@Override
	public Spanned getRulesText(LaunchActivity context) {
		Resources resources = context.getResources();
		BitStack data = null;
		
		int position = Position + RuleSize + DemoSize;
		
		try {
			InputStream games_data = resources.openRawResource(R.raw.games_data);
			games_data.skip(position);
			byte[] buf = new byte[RuleSize];
			games_data.read(buf);
			data = new BitStack(buf);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// skip the purpose string id
		data.getInt(8, 12);
			RulesTextBuilder rules_builder = new RulesTextBuilder(context);
		// Each block is a subtitle flag, a name id, an optional subtitle id, then a counted list
		// of item ids. These reads must stay in this order.
		int block_count = data.getIntF(3, 8);
		for (int i = 0; i < block_count; i++) {
			boolean is_subtitle = data.getFlag();
			int block_name = 2131230720 + data.getInt(8, 12); 
			if (is_subtitle) {
				int subtitle = 2131230720 + data.getInt(8, 12);
				rules_builder.startSection(block_name, subtitle);
			} else {
				rules_builder.startSection(block_name);
			}
			int item_count = data.getIntF(3, 8);
			for (int n = 0; n < item_count; n++) {
				int item = 2131230720 + data.getInt(8, 12);
				rules_builder.addItem(item);
			}
			rules_builder.endSection();
		}
		
		return rules_builder.getText();
	}
}
