/*
 * Loads one game's data from a raw resource: it skips to the game's offset, then reads three
 * back-to-back blocks, which are the rules, demo and help, using the sizes in the game info. Each
 * block is wrapped in a BitStack. The stream is closed afterwards, and the rule stack's read
 * position is reset.
 */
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
		// A negative position means there is no stored data, so all three BitStack fields stay
		// null while the sizes are still kept.
		if (mOffset < 0)
			return;

		InputStream is = context.getResources().openRawResource(
				R.raw.games_data);
		skipFully(is, mOffset);

		byte[] data = new byte[mRuleSize];
		readFully(is, data);
		mRule = new BitStack(data);

		data = new byte[mDemoSize];
		readFully(is, data);
		mDemo = new BitStack(data);

		data = new byte[mHelpSize];
		readFully(is, data);
		mHelp = new BitStack(data);

		mRule.resetPos();
		is.close();
	}

	/**
	 * Skips n bytes or stops at end of stream; when skip makes no progress, one byte is read to
	 * advance or to detect the end.
	 */
	private static void skipFully(InputStream is, long n) throws IOException {
		while (n > 0) {
			long s = is.skip(n);
			if (s <= 0) {
				if (is.read() < 0)
					break;
				s = 1;
			}
			n -= s;
		}
	}

	/**
	 * Fills b as far as the stream allows; if the stream ends early, the rest of b stays zero.
	 */
	private static void readFully(InputStream is, byte[] b) throws IOException {
		int off = 0;
		while (off < b.length) {
			int r = is.read(b, off, b.length - off);
			if (r < 0)
				break;
			off += r;
		}
	}

}
