/*
 * Shared parser for theme XML. It checks the root tag, reads the OLD_THEME flag from a root
 * attribute, and then, for each Theme entry with a group, looks up that group's node and converts
 * the entry's attribute by its type. Missing nodes or attributes leave the current value as it is,
 * so callers decide whether to restore defaults first. Malformed numbers are logged and skipped;
 * only I/O or XML format errors make it return false.
 */
package com.telsafen.android.theme;

import android.util.Log;

import com.telsafen.android.ui.XmlFile;

import java.io.IOException;
import java.io.InputStream;

public abstract class ThemeLoader {

    /**
     * Package-private, so only subclasses in this package can be created.
     */
    ThemeLoader() {}

    protected final boolean load(InputStream input) {
        try {
            XmlFile.Node root = XmlFile.load(input);
            if (root == null || !root.Tag.equals(ThemeFile.ROOT_TAG))
                return false;

            // Reset before reading so that a file without the attribute selects the new mode.
            Theme.OLD_THEME.setBoolean(false);
            String old_type = root.getAttribute(Theme.OLD_THEME.attr.TAG);
            if (old_type != null)
                try {
                    Theme.OLD_THEME.setBoolean(Integer.parseInt(old_type));
                } catch (NumberFormatException e) {
                    Log.e("ThemeLoader", "Float.parseFloat(\"" + old_type + "\" exception");
                }

            for (Theme theme : Theme.values()) {
                if (theme.key == null)
                    continue;

                XmlFile.Node node = root.getNode(theme.key.TAG);
                if (node == null)
                    continue;

                String value = node.getAttribute(theme.attr.TAG);
                if (value == null)
                    continue;

                switch (theme.attr.TYPE) {
                    case COLOR:
                        // Example: "#ff00ff00" gives 0xFF00FF00; "#123456" gives 0x00123456, which
                        // setColor turns into 0xFF123456 for entries without alpha. More than
                        // eight digits shift the leading ones out of the int.
                        if (value.charAt(0) == '#') {
                            // Hex digits; other characters shift the value without adding to it
                            int color = 0;
                            for (int i = 1; i < value.length(); i++) {
                                int ch = value.charAt(i);
                                color <<= 4;
                                if (ch >= '0' && ch <= '9')
                                    color += ch - '0';
                                else if (ch >= 'a' && ch <= 'f')
                                    color += ch - 'a' + 10;
                                else if (ch >= 'A' && ch <= 'F')
                                    color += ch - 'A' + 10;
                            }
                            theme.setColor(color);
                        } else
                            try {
                                // Decimal form, e.g. "-16711936" is the same colour as 0xFF00FF00.
                                theme.setColor(Integer.parseInt(value));
                            } catch (NumberFormatException e) {
                                Log.e("ThemeLoader", "Integer.parseInt(\"" + value + "\" exception");
                            }
                        break;
                    case BOOLEAN:
                        try {
                            // "0" is false and any other integer is true; text such as "true"
                            // fails to parse and is only logged.
                            theme.setBoolean(Integer.parseInt(value));
                        } catch (NumberFormatException e) {
                            Log.e("ThemeLoader", "Float.parseFloat(\"" + value + "\" exception");
                        }
                        break;
                    case SIZE:
                    case TEXT_SIZE:
                        try {
                            theme.setSize(Float.parseFloat(value));
                        } catch (NumberFormatException e) {
                            Log.e("ThemeLoader", "Float.parseFloat(\"" + value + "\" exception");
                        }
                        break;
                }
            }
            // Reports success even when some individual values were skipped.
            return true;
        } catch (IOException | XmlFile.InvalidFormat e) {
            e.printStackTrace();
        }

        return false;
    }
}
