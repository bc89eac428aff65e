package com.jalnetra.scatter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.ClipboardManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Static helpers that turn items into Android intents for the clipboard, sharing and opening.
 */
public class ExportActions {
    /** Checks for the capabilities of an item */
    public static boolean canCopyItem(DataItem item) {
        return item.isText();
    }

    /** Copies the text of an item to the clipboard, single item copy only */
    public static void copyItemToClipboard(Context context, DataItem item) {
        // only copy content if it is local
        if (!item.isPending()) {
            if (item.isText()) {
                try {
                    ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    CharSequence content = item.getTextContent();
                    // The text is handed to ignoreClipboardText before setText. Keep this order so
                    // the importer knows about the text before the clipboard changes.
                    DataModel.instance.getContentImporter().ignoreClipboardText(content);
                    cm.setText(content);

                    Toast.makeText(context, R.string.copy_toast, Toast.LENGTH_SHORT).show();
                }
                catch (IOException e) {
                    AppLog.e(e);
                }
            }
        }
    }

    /** Shares a local, binary file from scatter to other apps */
    public static void shareFile(Context context, String absoluteFilename) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String extension = "";
        int i = absoluteFilename.lastIndexOf('.');
        if (i > 0) {
            extension = absoluteFilename.substring(i+1,absoluteFilename.length());
        }

        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (type == null) {
            type = "*/*";
        }

        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(absoluteFilename)));

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.sent_from_scatter_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.sent_from_scatter));

        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_via)));
    }

    /** Shares a set of items */
    public static void shareItems(Context context, Set<DataItem> items) {
        Intent shareIntent = getShareIntent(context, items);
        if (shareIntent != null) {
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_via)));
        }
    }

    /** Builds the share intent for a set of items */
    public static Intent getShareIntent(Context context, Set<DataItem> items) {
        // Returns null for an empty set, for any pending item, or when text content cannot be
        // read. Callers must check for null, as shareItems does.
        if (items.size() == 0) {
            return null;
        }

        // pending items cannot be shared
        for (DataItem item : items) {
            if (item.isPending()) {
                return null;
            }
        }

        if (items.size() == 1) {
            // The set has exactly one element here, so the first array entry is that item.
            DataItem item = (DataItem)items.toArray()[0];
            if (item.isText()) {
                // if the file contains only text
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, item.getTextContent() + "\n\n" + context.getResources().getString(R.string.sent_from_scatter));
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.sent_from_scatter_subject));
                    return shareIntent;
                }
                catch (IOException e) {
                    AppLog.e(e);
                }
            }
            else {
                // if a single file is sent that is no text
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(item.getMimeType());
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(item.getContentFilePath())));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.sent_from_scatter_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.sent_from_scatter));
                return shareIntent;
            }
        }
        else {
            // Fewer than 20 items that are all text with no visible file name are joined into one
            // text. For example, three unnamed notes become one message, separated by blank lines,
            // with the signature once at the end. Twenty or more items are always sent as files.
            boolean onlyShortText = items.size() < 20;

            // check if there are only text items without a visible file name,
            // these are shared as text
            if (onlyShortText) {
                for (DataItem item : items) {
                    // getVisibleFileName must not return null for any item.
                    if (!item.isText() || item.getVisibleFileName().length() > 0) {
                        onlyShortText = false;
                        break;
                    }
                }
            }

            if (onlyShortText) {
                // share as text
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    StringBuilder text = new StringBuilder();
                    // The text order follows the set's iteration order.
                    for (DataItem item : items) {
                        if (text.length() > 0) {
                            text.append("\n\n");
                        }
                        text.append(item.getTextContent());
                    }
                    text.append("\n\n" + context.getResources().getString(R.string.sent_from_scatter));

                    shareIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.sent_from_scatter_subject));
                    return shareIntent;
                }
                catch (IOException e) {
                    // On a read failure the method falls through and returns null.
                    AppLog.e(e);
                }
            }
            else {
                // share each item as a separate file
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                String mimetype = getCommonMimeType(items);
                shareIntent.setType(mimetype);

                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (DataItem item : items) {
                    uris.add(Uri.fromFile(new File(item.getContentFilePath())));
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, uris);

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.sent_from_scatter_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.sent_from_scatter));

                return shareIntent;
            }
        }

        return null;
    }

    /** Find the common mime type for a set of items */
    private static String getCommonMimeType(Set<DataItem> items) {
        String mimetype = ((DataItem)items.toArray()[0]).getMimeType();

        for (DataItem item : items) {
            if (!mimetype.equals(item.getMimeType())) {
                mimetype = "*/*";
                break;
            }
        }

        return mimetype;
    }

    /** Opens an item, depending on its type */
    public static void openItem(Context context, DataItem item) {
        // A URL is checked before an email, and both before the file itself. Pending items do
        // nothing. Resources.NotFoundException and IOException are logged.
        try {
            // check if a copy is local
            if (!item.isPending()) {
                if (item.getUrlContent() != null) {
                    openUrl(context, item.getUrlContent());
                }
                else if (item.getEmailContent() != null) {
                    openEmail(context, item.getEmailContent());
                }
                else {
                    File file = new File(item.getContentFilePath());
                    openFile(context, file, item.getMimeType());
                }
            }
        }
        catch (Resources.NotFoundException | IOException e) {
            AppLog.e(e);
        }
    }

    /** Starts a send intent addressed to the email. */
    public static void openEmail(Context context, String email) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of addresses, even for a single recipient. No chooser is
        // shown.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
        intent.setType("text/plain");
        context.startActivity(intent);
    }

    /** Opens a local file using the predefined mime type, if possible. */
    public static void openFile(Context context, File file, String mimetype) {
        // If no app can view this MIME type, nothing happens and no message is shown.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), mimetype);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
        }
    }

    /** Opens a url in a browser. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }
}
