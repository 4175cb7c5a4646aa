/*
 * Helpers for showing indexed mail in an SWT tree: reading a mail body back from its file, filling
 * tree rows from index documents, and formatting sizes and dates for display. Tree rows carry the
 * document ID and file path as item data, and top-level and child rows share one lazily made icon.
 * Loading the class loads the native SelvaVoPlugin library, so every helper here, even the pure
 * string ones, needs that library on the library path.
 */
package selvavo;

import estraier.Database;
import estraier.Document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class Util {
    /**
     * Implemented in the native library loaded by the static block below; the indexer walks the
     * folder this returns.
     */
    public static native String getSelvaVoDataFolder();
    public static native String getSelvaVoProgramPath();
    static {
        System.loadLibrary("SelvaVoPlugin");
    }
    
    public static String getMailBodyText(Document he_doc) {
        assert (he_doc != null);
        String uri = he_doc.attr("@uri");
        String filepath = he_doc.attr("_lreal");
        assert (uri.startsWith("selvavo://")) : "@uri属性が想定外です: " + uri;
        assert (filepath != null) : "source-file-uri属性が設定されていません。";
        
        // EstraierのURLからメール本文の開始位置を取得
        String offsetstr = uri.substring(uri.lastIndexOf(':') + 1);
        int offset = Integer.parseInt(offsetstr);
        
        BufferedReader reader = null;
        StringBuffer bodyText = new StringBuffer();
        try {
            reader = new BufferedReader(new FileReader(filepath));
            String line;
            int offsetsum = 0;
            boolean inbody = false;
    
            // メール本文が始まる行まで読み飛ばし、その後は末尾まで読み出す
            while ((line = reader.readLine()) != null) {
                if (offset <= offsetsum) {
                    if (!inbody) {
                        // メール本文の開始
                        if (line.length() == 0) {
                            // 秀丸メールの本文が始まる直前に空行が入っている
                            inbody = true;
                            continue;
                        } else {
                            continue;
                        }
                    } else {
                        if (line.startsWith("\f!")) {
                            // 秀丸メールの自動処理ヘッダが出てきたら中断する
                            break;
                        }
                        bodyText.append(line);
                        bodyText.append("\n");
                    }
                } else {
                    // 行末改行コードはCRLFが使用されていることが多いので
                    // マルチバイト文字を想定しread文字数ではなくbyte配列数+2をインクリメントする
                    offsetsum += (line.getBytes().length + 2);
                }
            }
        } catch (FileNotFoundException e ) {
            // ファイルが読み取れない場合
            return "エラー。ファイルが読み取れません。\n" +
            		"すでに削除されている可能性があります。\n" +
            		filepath;
        } catch (IOException ioe) {
            // On a read error the body read so far is returned.
            ioe.printStackTrace();
        } finally {
            if (reader != null)
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Empty when the file has no empty line after the offset.
        return bodyText.toString();
    }
    
    /**
     * Treeにスコア付きでデータをセットします。
     * @param doc
     * @param tree
     * @param score
     */
    public static TreeItem createTreeItemFromHeDocument(Document doc, Tree tree, int score) {
        // Column order is title, score, size, type, date, folder; addShadowItemFromHeDocument
        // fills the same six columns.
        TreeItem titem = new TreeItem(tree, SWT.NONE);
        String[] data = new String[6];
        data[0] = doc.attr("@title");
        data[1] = Integer.toString(score);
        data[2] = Util.convertSizeFormat(doc.attr("@size"));
        data[3] = doc.attr("@type");
        data[4] = Util.convertW3CDTFDatetimeFormat(doc.attr("@mdate"));
        data[5] = doc.attr("folder");
        titem.setText(data);
        // TreeItemにはEstraierのドキュメントIDをメタ情報として持たせる
        titem.setData("DOCUMENT_ID", Integer.valueOf(doc.id()));
        titem.setData("@uri", doc.attr("@uri"));
        titem.setData("_lreal", doc.attr("_lreal"));
        // アイコンの生成
        if (image_ == null) {
            Program p = Program.findProgram(".eml");
            if (p != null) {
                ImageData imagedata = p.getImageData();
                if (imagedata != null) {
                    image_ = new Image(tree.getDisplay(), imagedata);
                }
            }
        }
        if (image_ != null) {
            titem.setImage(image_);
        }
        return titem;
    }
    
    /**
     * Treeに子項目として追加します。
     * @param he_database Estraierデータベース
     * @param hit_ids 検索結果ID&スコア一覧
     * @param pitem 追加する対象の親TreeItem
     */
    public static void addShadowItemFromHeDocument(
            Database he_database, int[] hit_ids, TreeItem pitem) {
        String[] data;
        // hit_ids holds pairs of document ID and raw score, so its length must be even.
        for (int i = 0; i < hit_ids.length; i += 2) {
            Document doc = he_database.get_doc(hit_ids[i], 0);
            assert (doc != null) : "Document data is null";
            // Raw scores are taken as ten-thousandths, with 9999 and above shown as 1.0: 1234
            // gives 0.1234, which the next step cuts to "0.123" without rounding.
            double d_score = (hit_ids[i + 1] >= 9999 ? 1.0 : (((double) hit_ids[i + 1]) / 10000));
            String score = Double.toString(d_score);
            if (score.indexOf('.') > 0 && score.length() > score.indexOf('.') + 4) {
                score = score.substring(0, score.indexOf('.') + 4);
            }
            TreeItem titem = new TreeItem(pitem, SWT.NONE);
            data = new String[6];
            data[0] = doc.attr("@title");
            data[1] = score;
            data[2] = convertSizeFormat(doc.attr("@size"));
            data[3] = doc.attr("@type");
            data[4] = convertW3CDTFDatetimeFormat(doc.attr("@mdate"));
            data[5] = doc.attr("folder");
            titem.setText(data);
            // TreeItemにはEstraierのドキュメントIDをメタ情報として持たせる
            titem.setData("DOCUMENT_ID", Integer.valueOf(doc.id()));
            titem.setData("@uri", doc.attr("@uri"));
            titem.setData("_lreal", doc.attr("_lreal"));
            // This method never creates the icon, so child rows get one only after
            // createTreeItemFromHeDocument has made it.
            if (image_ != null)
            titem.setImage(image_);
        }
    }
    
    /**
     * ファイルサイズ数値を表示形式に変換する。
     * @param size ファイルサイズ(byte単位)
     * @return KByte単位で表記したファイルサイズ表示文字列
     */
    public static String convertSizeFormat(String size) {
        // Missing size shows as empty text.
        if (size == null) return "";
        // The last three digits are dropped rather than rounded, so this divides by 1000: "12345"
        // gives "12 KB", and any size of three digits or fewer, "0" included, shows as "1 KB".
        if (size.length() <= 3) return "1 KB";
        String num = size.substring(0, size.length() - 3);
        // Grouping follows the default locale, so "1234567" gives "1,234 KB"; a non-numeric size
        // throws NumberFormatException.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        return formatter.format(Long.parseLong(num)) + " KB";
    }
    
    
    /**
     * 設定データフォルダを応答します。パスに空白を含む場合は引用符で囲みます。
     * @return 設定データフォルダ
     */
    public static String getSettingDataFolder() {
        String filepath = System.getProperty("user.home");
        filepath += File.separator + "Application Data" +
                                File.separator + "DravaTix";
        // Quoted so the path can be passed as one command-line argument.
        if (filepath.indexOf(' ') >= 0) {
        	filepath = "\"" + filepath + "\"";
        }
        return filepath;
    }
    
    /**
     * W3CDTF形式の日付時刻文字列から日本文化版日付時刻文字列へ変換する。
     * 時刻のないW3CDTF形式 (例: 2005-05-03) は日付だけを変換し、
     * W3CDTF形式でない場合はRFC822形式として変換する。
     * @param datetime W3CDTF形式の日付時刻文字列
     * @return yyyy/MM/dd HH:mm形式の文字列
     */
    public static String convertW3CDTFDatetimeFormat(String datetime) {
        // "2005-05-03T10:20:30+09:00" gives "2005/05/03 10:20". An RFC 822 date such as "Tue, 15
        // Dec 2026 10:00:00 +0900" also contains a T, in the weekday, but the empty date part
        // before it fails the three-field check and falls through to the RFC 822 conversion.
        if (datetime == null || datetime.length() == 0) return "";
        if (datetime.indexOf('T') < 0) {
            // RFC822形式と違い、時刻のないW3CDTF形式は空白を含まない
            if (datetime.indexOf(' ') < 0) {
                // Only the separators change, so "2026-12-18" gives "2026/12/18".
                return datetime.replace('-', '/');
            }
            return convertRFC822DatetimeFormat(datetime);
        }
        String date = datetime.substring(0, datetime.indexOf('T'));
        String[] dateAry = date.split("-");
        if (dateAry == null || dateAry.length < 3) { 
            return convertRFC822DatetimeFormat(datetime);
        }
        String time = datetime.substring(datetime.indexOf('T') + 1);
        String[] timeAry = time.split(":");
        if (timeAry == null || timeAry.length < 2) {
            return convertRFC822DatetimeFormat(datetime);
        }
        return dateAry[0] + "/" + dateAry[1] + "/" + dateAry[2] + " "
             + timeAry[0] + ":" + timeAry[1];
    }
    
    /**
     * RFC822形式の日付時刻文字列をyyyy/MM/dd HH:mm形式に変換します。
     * @param datetime RFC822形式の日付時刻文字列
     * @return yyyy/MM/dd HH:mm形式の文字列
     */
    private static String convertRFC822DatetimeFormat(String datetime) {
        // Drops the weekday and comma, then expects single-space-separated day, month, year and
        // time: "15 Dec 2026 10:00:00 +0900" gives "2026/12/15 10:00". The day is not zero-padded,
        // so "5 Dec" gives "/5". Fewer than four fields, or a time without a colon, throws
        // ArrayIndexOutOfBoundsException.
        int cpos = datetime.indexOf(',');
        if (cpos != -1) {
            datetime = datetime.substring(cpos + 1).trim();
        }
        
        Pattern pattern = Pattern.compile(" ");
        String[] strs = pattern.split(datetime.trim());
        if (strs[2].length() == 2) {
            // Two-digit years are placed in the 2000s: "26" becomes "2026".
            strs[2] = "20" + strs[2];
        }
        String year = strs[2];
        String month = convertMonth(strs[1]);
        String day = strs[0];
        pattern = Pattern.compile(":");
        String[] times = pattern.split(strs[3]);
        String hour = times[0];
        String minute = times[1];
        
        return year + "/" + month + "/" + day + " " + hour + ":" + minute;
    }
    
    /**
     * 英語表記の月を数値に変更します。
     * 
     * @param month　英語表記の月
     * @return 数値表記の月
     */
    private static String convertMonth(String month) {
        // Matching is case-sensitive on three-letter English names; anything else, such as "dec",
        // throws StringIndexOutOfBoundsException.
        if (month.equals("Jan")) {
            return "01";
        } else if (month.equals("Feb")) {
            return "02";
        } else if (month.equals("Mar")) {
            return "03";
        } else if (month.equals("Apr")) {
            return "04";
        } else if (month.equals("May")) {
            return "05";
        } else if (month.equals("Jun")) {
            return "06";
        } else if (month.equals("Jul")) {
            return "07";
        } else if (month.equals("Aug")) {
            return "08";
        } else if (month.equals("Sep")) {
            return "09";
        } else if (month.equals("Oct")) {
            return "10";
        } else if (month.equals("Nov")) {
            return "11";
        } else if (month.equals("Dec")) {
            return "12";
        } else {
            throw new StringIndexOutOfBoundsException();
        }
    }
    
    /**
     * Shared by both tree-filling methods and set only once; it stays null until the first
     * top-level row finds an icon.
     */
    public static Image image_ = null;
}
