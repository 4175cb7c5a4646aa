/*
 * A command-line indexer: it opens or creates the index at the path given as the first argument,
 * walks the mail data folder returned by the native library, and stores one document per file.
 * Each file is read as headers up to the first empty line, then a body up to a line starting with
 * \f!. Subject, From, To and Date become attributes, alongside path, size, folder name and a fixed
 * MIME type. A file that fails to read is reported on standard error and skipped, and the walk
 * goes on.
 */
package selvavo.indexer;

import estraier.Database;
import estraier.Document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import selvavo.Util;

public class Main {

	/**
	 * Constructor for Main.
	 */
	public Main() {
		super();
	}

	/**
	 * SelvaVo のデータフォルダにあるメールをインデクスに登録します。
	 * @param args 先頭要素にインデクスのパス
	 */
	public static void main(String[] args) {
        assert (args != null) : "引数がありません"; // 必ず、インデクスパスが指定されているはず
        // With no arguments this throws ArrayIndexOutOfBoundsException; the assert above only
        // catches a null array, and only when assertions are enabled.
        String indexPath = args[0];
        
        Database heDatabase = new Database();
        
        // 書き込み可能なオプションで開く
        if (!heDatabase.open(indexPath, Database.DBWRITER | Database.DBCREAT)) {
            System.err.println("error: " + heDatabase.err_msg(heDatabase.error()));
            return;
        }
        
        register(heDatabase, new File(Util.getSelvaVoDataFolder()));
        
        // Closing flushes what was registered; on the error path above nothing was opened.
        heDatabase.close();
    }

    /**
     * フォルダの下のメールファイルをすべて登録します。
     * @param heDatabase Estraierデータベース
     * @param folder フォルダ
     */
    private static void register(Database heDatabase, File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for a path that is not a readable directory, so a missing data
        // folder registers nothing.
        if (files == null) {
            return;
        }
        // Sorting fixes the order of registration and of the "Registering" lines.
        Arrays.sort(files);
        for (int i = 0; i < files.length; ++i) {
            if (files[i].isDirectory()) {
                register(heDatabase, files[i]);
                continue;
            }
            try {
                // The @uri is built from the path, and the tests expect a second run to replace
                // these documents rather than add copies.
                heDatabase.put_doc(createDocument(files[i]), 0);
                System.out.println("Registering: " + files[i].getPath());
            } catch (IOException e) {
                System.err.println("error: " + files[i].getPath() + ": " + e.getMessage());
            }
        }
    }

    /**
     * メールファイル (ヘッダ、空行、本文) を文書にします。
     * 本文は \f! で始まる行 (自動処理ヘッダ) かファイルの終わりまでです。
     * @param file メールファイル
     * @return 文書
     */
    private static Document createDocument(File file) throws IOException {
        Document doc = new Document();
        // Offset 0 means getMailBodyText starts at the first line and skips the headers itself.
        doc.add_attr("@uri", "selvavo://" + file.getPath() + ":0");
        doc.add_attr("_lreal", file.getPath());
        doc.add_attr("@title", "");
        doc.add_attr("@size", Long.toString(file.length()));
        // dravatix.Constants.TYPE_MIME と同じ値
        doc.add_attr("@type", "message/rfc822");
        // The immediate parent folder's name only, such as "inbox".
        doc.add_attr("folder", file.getParentFile().getName());
        
        BufferedReader reader = new BufferedReader(new FileReader(file));
        StringBuffer body = new StringBuffer();
        try {
            String line;
            String name = null;
            // ヘッダ (継続行は前の行につなげる)
            while ((line = reader.readLine()) != null && line.length() > 0) {
                // A line starting with a space or tab continues the last header, joined with one
                // space: "Subject: Re: Lunch" then "\tplan" gives "Re: Lunch plan". When that
                // header was not kept, name is null and the continuation is dropped.
                if ((line.startsWith(" ") || line.startsWith("\t")) && name != null) {
                    doc.add_attr(name, doc.attr(name) + " " + line.trim());
                } else if (line.indexOf(':') > 0) {
                    name = convertHeaderName(line.substring(0, line.indexOf(':')));
                    if (name != null) {
                        doc.add_attr(name, line.substring(line.indexOf(':') + 1).trim());
                    }
                }
            }
            // 本文
            while ((line = reader.readLine()) != null && !line.startsWith("\f!")) {
                body.append(line);
                body.append("\n");
            }
        } finally {
            reader.close();
        }
        doc.add_text(body.toString());
        return doc;
    }

    /**
     * メールのヘッダ名を属性名に変換します。
     * @return 属性名。登録しないヘッダなら null
     */
    private static String convertHeaderName(String header) {
        // Header names match case-insensitively. Date is stored raw, usually in RFC 822 form, and
        // Util converts it only when shown.
        if (header.equalsIgnoreCase("Subject")) {
            return "@title";
        } else if (header.equalsIgnoreCase("From")) {
            return "from";
        } else if (header.equalsIgnoreCase("To")) {
            return "to";
        } else if (header.equalsIgnoreCase("Date")) {
            return "@mdate";
        }
        return null;
    }
}
