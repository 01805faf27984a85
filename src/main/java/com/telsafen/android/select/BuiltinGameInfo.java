package com.telsafen.android.select;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spanned;

import com.telsafen.android.solitaires.BitStack;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.RulesTextBuilder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Built-in game entry read from one packed little-endian record in games_list; Position and the
 * sizes are byte offsets into games_data.
 */
final public class BuiltinGameInfo extends GameInfo {

	final private int mId;
	final private String mName;
	private int mCustomization;
	final private int mPuzzleCount;

	final public int Type;	
	final public int Probability;
	final public int Complexity;
	final public int Position;
	final public int RuleSize;
	final public int DemoSize;
	final public int HelpSize;
	
	/**
	 * The puzzle catalog maps game ids to the number of puzzles; a game it does not name has none.
	 */
	BuiltinGameInfo(Resources resources, InputStream input, int id, HashMap<Integer, Integer> puzzleCatalog) throws IOException {
		mCustomization = 0;
		mId = id;
		// string ids in the data are offsets from the first rules string, rules000
		mName = resources.getString(R.string.rules000 + readWord(input));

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

		Integer puzzleCount = puzzleCatalog.get(id);
		mPuzzleCount = puzzleCount == null ? 0 : puzzleCount;
	}

	public int getType() {
		return Type;
	}

	@Override
	public int getPuzzleCount() {
		return mPuzzleCount;
	}

	/**
	 * The rule section of games_data, read from its start.
	 */
	public BitStack getRuleStack(Context context) throws IOException {
		return readStack(context, Position, RuleSize);
	}

	/**
	 * The help section follows this game's rule and demo sections.
	 */
	private BitStack getHelpStack(Context context) throws IOException {
		return readStack(context, Position + RuleSize + DemoSize, HelpSize);
	}

	/**
	 * Reads size bytes of games_data from offset. A negative Position means no stored data, which
	 * gives an empty stack.
	 */
	private BitStack readStack(Context context, int offset, int size) throws IOException {
		if (Position < 0)
			return new BitStack(new byte[0]);

		InputStream is = context.getResources().openRawResource(
				R.raw.games_data);
		DataInputStream input = new DataInputStream(is);
		input.readFully(new byte[offset]);

		byte[] data = new byte[size];
		input.readFully(data);
		BitStack stack = new BitStack(data);

		stack.resetPos();
		is.close();
		return stack;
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

	/**
	 * A stored V1 demo is the game's demo section.
	 */
	@Override
	public boolean hasDemo(GameActivity activity) {
		return DemoSize > 0;
	}

	@Override
	public String getPurpose(GameActivity context) {
		BitStack data = null;
		
		// Skips this game's rule and demo blocks to reach the help data.
		try {
			data = getHelpStack(context);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// The first packed value is the purpose string offset.
		int purpose = data.readInt(8, 12);
		return context.getString(R.string.rules000 + purpose);
	}
	
	@Override
	public Spanned getRulesText(GameActivity context) {
		BitStack data = null;
		
		try {
			data = getHelpStack(context);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// skip the purpose string id
		data.readInt(8, 12);
			RulesTextBuilder rules_builder = new RulesTextBuilder(context);
		// Each block is a subtitle flag, a name id, an optional subtitle id, then a counted list
		// of item ids. These reads must stay in this order.
		int block_count = data.readIntF(3, 8);
		for (int i = 0; i < block_count; i++) {
			boolean is_subtitle = data.readFlag();
			int block_name = R.string.rules000 + data.readInt(8, 12); 
			if (is_subtitle) {
				int subtitle = R.string.rules000 + data.readInt(8, 12);
				rules_builder.startSection(block_name, subtitle);
			} else {
				rules_builder.startSection(block_name);
			}
			int item_count = data.readIntF(3, 8);
			for (int n = 0; n < item_count; n++) {
				int item = R.string.rules000 + data.readInt(8, 12);
				rules_builder.addItem(item);
			}
			rules_builder.endSection();
		}
		
		return rules_builder.getText();
	}
}
