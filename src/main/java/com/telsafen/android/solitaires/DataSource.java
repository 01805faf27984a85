package com.telsafen.android.solitaires;

import android.content.Context;

import com.telsafen.android.select.BuiltinGameInfo;
import com.telsafen.android.solitairelib.R;

import java.io.IOException;
import java.io.InputStream;

public final class DataSource {
	public final int mOffset;
	public final int mRuleSize;
	public final int mDemoSize;
	public final int mHelpSize;

	public BitStack mRule;
	public BitStack mDemo;
	public BitStack mHelp;

	public DataSource(Context context, BuiltinGameInfo game) throws IOException {
		mOffset = game.Position;
		mRuleSize = game.RuleSize;
		mDemoSize = game.DemoSize;
		mHelpSize = game.HelpSize;
		// A negative position means no stored data; the three BitStack fields then stay null.
		if (mOffset < 0)
			return;

		InputStream is = context.getResources().openRawResource(
				R.raw.games_data);
		is.skip(mOffset);

		// Rule, demo and help sections sit back to back from the offset and must be read in this
		// order.
		byte[] data = new byte[mRuleSize];
		is.read(data);
		mRule = new BitStack(data);

		data = new byte[mDemoSize];
		is.read(data);
		mDemo = new BitStack(data);

		data = new byte[mHelpSize];
		is.read(data);
		mHelp = new BitStack(data);

		mRule.resetPos();
		is.close();
	}

}
