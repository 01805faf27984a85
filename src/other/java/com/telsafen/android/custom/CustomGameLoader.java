/*
 * Builds a CustomGame from an XML definition read from an app-private file, a file in the catalog
 * directory, a File, or a byte array; each entry point opens a stream and passes it to the private
 * loader. The loader requires a "Solitaire" root, rejects versions above VERSION_6, and creates
 * the game from its type id. It then applies the name, author, publish id, the required Rules
 * node, and the optional Comment and Demo, and finally calls onLoaded with the version. Parse, I/O
 * and validation failures all become CustomGameException with a localized message, and the stream
 * is closed afterwards. parseBlacklist separately turns a Blacklist node into a sorted id array.
 */
package com.telsafen.android.custom;

import android.content.Context;
import android.util.Log;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.XmlFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class CustomGameLoader {
	private static CustomGame load(final Context context, InputStream source, String fileName) throws CustomGameException {
		try {
			final XmlFile.Node root = XmlFile.load(source);

			if ((root == null) || !root.Tag.equals("Solitaire"))
				throw new CustomGameException(context.getString(R.string.invalid_file_content));

			// A missing or non-numeric Version counts as VERSION_6; only higher numbers are
			// rejected.
			int version = getIntAttr(root, "Version", CustomGame.VERSION_6);
			if (version > CustomGame.VERSION_6)
				throw new CustomGameException(context.getString(R.string.unsupported_game_version));
			
			// A missing or unparseable Type becomes -1, and a null game from the factory is
			// reported as an unsupported type.
			CustomGame game = CustomGameManager.createGameByTypeId(context,
	                getIntAttr(root, "Type", -1));

			if(game == null)
				throw new CustomGameException(context.getString(R.string.unsupported_game_type));

			// Byte-array loads pass a null file name, so the game's file name is left as the
			// factory set it.
			if (fileName != null)
				game.setFileName(fileName);

			String value = root.getAttribute("Name");
			if (value != null)
				game.setName(value);

			// Unlike Name, a missing Author is still applied, as an empty string.
			value = root.getAttribute("Author", "");
			game.setAuthor(value);

			// Only positive publish ids are stored; missing ones parse as -1 and are skipped.
			int publishId = getIntAttr(root, "PublishId", -1);
			if (publishId > 0)
				game.setPublishId(publishId);

			XmlFile.Node fieldsNode = root.getNode("Rules");
			if (fieldsNode == null) 
				throw new CustomGameException(context.getString(R.string.invalid_file_content));

			// The version is passed on so the rules can be read according to the file's format
			// version.
			game.setFields(fieldsNode, version);

			XmlFile.Node comment = root.getNode("Comment");
			if (comment != null)
				game.setComment(comment.getContent());

			XmlFile.Node demoNode = root.getNode("Demo");
			if (demoNode != null) {
				value = demoNode.getContent();
				// An empty Demo element is ignored.
				if (value.length() > 0)
					game.setDemo(value);
			}

			game.onLoaded(version);
			return game;
		} catch (XmlFile.InvalidFormat error) {
			throw new CustomGameException(context.getString(R.string.invalid_file_content)
						  + " (" + error.getMessage() + ")");
		} catch (IOException error) {
			// An IOException without a message falls back to its description.
			throw new CustomGameException(error.getMessage() != null ? error.getMessage() : error.toString());
		} finally {
			// Runs on success and on every exception, so callers never have to close the stream;
			// close errors are swallowed so they cannot hide the real result.
			try {
				source.close();
			} catch (IOException ignored) {
			}
		}
	}

	public static CustomGame load(final Context context, String fileName) throws CustomGameException {
		InputStream source;
		try {
			source = context.openFileInput(fileName);
		} catch (FileNotFoundException error) {
			throw new CustomGameException(context.getString(R.string.invalid_file_content)
					  + " (" + error.getMessage() + ")");
		}

		return load(context, source, fileName);
	}

	public static File getCatalogCache(final Context context) {
		// A failed mkdir is only logged and the path is still returned; a later open in it then
		// fails as FileNotFoundException.
		File dir = new File(context.getFilesDir(), "catalog");
		if (!dir.exists()) {
			if (!dir.mkdir()) 
				Log.e("CustomGameLoader", "Error of creating directory " + dir.getAbsolutePath());
		}

		return dir;
	}

	static CustomGame loadFromCatalog(final Context context, String fileName) throws CustomGameException {
		File file = new File(getCatalogCache(context), fileName);
		return load(context, file);
	}

	public static CustomGame load(final Context context, File file) throws CustomGameException {
		InputStream source;
		try {
			source = new FileInputStream(file);
		} catch (FileNotFoundException error) {
			throw new CustomGameException(context.getString(R.string.invalid_file_content)
					  + " (" + error.getMessage() + ")");
		}

		return load(context, source, file.getName());
	}

	public static CustomGame load(final Context context, byte[] content) throws CustomGameException {
		return load(context, new ByteArrayInputStream(content), null);
	}

	/**
	 * A non-numeric value prints its stack trace and falls back to defValue, e.g. Version="x"
	 * yields VERSION_6.
	 */
	private static int getIntAttr(XmlFile.Node node, String attr, int defValue) {
		String value = node.getAttribute(attr);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			}catch(NumberFormatException error) {
				error.printStackTrace();
			}
		}

		return defValue;
	}

	/**
	 * Collects the integer "id" attribute of each child of a Blacklist root, skipping children
	 * without one or with a non-numeric value. The buffer starts at 1024 entries and doubles when
	 * full. A null root or another tag yields an empty array.
	 */
	public static int[] parseBlacklist(XmlFile.Node root) {
		if ((root != null) && root.Tag.equals("Blacklist")) {
			int[] idList = new int[1024];
			int n = 0;
			XmlFile.Node[] idNodes = root.getNodes();
			for (XmlFile.Node node : idNodes) {
				String attr = node.getAttribute("id");
				if (attr != null) {
					try {
						if (n == idList.length) {
							int expand[] = new int[n*2];
							System.arraycopy(idList, 0, expand, 0, n);
							idList = expand;
						}

						idList[n] = Integer.parseInt(attr);
						n++;
					} catch (NumberFormatException error) {
						error.printStackTrace();
					}
				}
			}

			// Trims to the ids actually read, then sorts them; duplicates are kept, so ids 7, 3, 7
			// give [3, 7, 7].
			if (n > 0) {
				int expand[] = new int[n];
				System.arraycopy(idList, 0, expand, 0, n);
				Arrays.sort(expand);
				return expand;
			}
		}

		return new int[0];
	}
}
