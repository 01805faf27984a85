/*
 * Reads one group of built-in games from a binary stream. The record holds a two-byte
 * little-endian title index, a one-byte count, then that many game records, each parsed by
 * BuiltinGameInfo. The group id is the index shifted left 8 bits, and each game id is the group id
 * ORed with the game's read position. A one-byte count keeps positions within the low 8 bits.
 */
package com.telsafen.android.select;

import android.content.res.Resources;

import com.telsafen.android.solitairelib.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class GamesGroup implements Comparable<GamesGroup> {
	final int Id;
	final String Name;
	final BuiltinGameInfo[] Game;

	GamesGroup(Resources resources, InputStream stream, int index) throws IOException  {
		Id = (index << 8);
		// The low byte comes first: the bytes 0x05 0x01 give 261.
		int titleId = (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8);
		// The title is taken by offset from rules000, which depends on those string resources
		// having consecutive ids.
		Name = resources.getString(R.string.rules000 + titleId);
		int gamesCount = stream.read();
		Game = new BuiltinGameInfo[gamesCount];
		for (int i = 0; i < gamesCount; i++) {
			Game[i] = new BuiltinGameInfo(resources, stream, Id | i);
		}
		
		// Sorting happens after the ids are assigned, so a game's array position can differ from
		// the low 8 bits of its id.
		Arrays.sort(Game);
	}

	@Override
	public int compareTo(GamesGroup group) {
		// Case-insensitive, unlike the name ordering of the custom tree groups.
		return Name.compareToIgnoreCase(group.Name);
	}
}
