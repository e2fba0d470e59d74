package jp.co.telvezo.android.securirty;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * ZIP 関係のユーティリティ
 *
 */
public class ZipUtil {
    private static final long ENDHDR = 22;

    /**
     * アーカイブファイルのエントリー数が有効範囲内か確認する
     * エントリーが存在しない場合に例外を発生させる実装のため有効の場合に true を返してそれ以外を false とする
     * @param filename ファイル名
     * @return エントリー数の有効範囲内なら true
     */
    public static boolean hasValidNumberOfEntries(String filename) {
        // Any ZipException or IOException, including a missing file, yields false.
        boolean result = false;

        try {
            verifyNumberOfEntries(filename);
            result = true;
        } catch (ZipException e) {
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * アーカイブファイルのエントリー数の有効範囲内か確認する
     * @param fileName ファイル名
     * @throws FileNotFoundException
     * @throws ZipException
     * @throws IOException
     */
    public static void verifyNumberOfEntries(String fileName) throws IOException {
        RAF raf = null;
        ZipFile zf = null;

        try {
            // 全ての Zip エントリ数を検査する代わりに End of Central Directory のみを検査する

            raf = new RAF(fileName, "r");

            // 22 bytes is the size of an EOCD record with an empty comment, so the last possible
            // start is length - 22. Example: a 100-byte file starts scanning at offset 78.
            long seek = raf.length() - ENDHDR;
            if (seek < 0) {
                throw new ZipException("too short length: " + raf.length());
            }

            // コメント長は 2byte なので最大 0xffff の場合 EOCD は ENDHEADER 分移動して範囲に入る
            long stop = seek - 65536;
            // For short files the backward scan runs down to offset 0.
            if (stop < 0) {
                stop = 0;
            }

            while (true) {
                raf.seek(seek);

                // 先頭バイトからのエンディアンなので LE の代わりに Reverse する
                if(Integer.reverseBytes(raf.readInt()) == 0x06054b50) {
                    // After the 4-byte signature come, in order: this disk, the disk holding the
                    // central directory, entries on this disk, and total entries.
                    int diskNumber    = 0xffff & raf.readShortLE();
                    int diskWithCentralDir = 0xffff & raf.readShortLE();
                    int numEntries    = 0xffff & raf.readShortLE();
                    int totalNumEntries   = 0xffff & raf.readShortLE();
                    //  4 size of central directory
                    raf.skipBytes(4);

                    // Split archives are rejected; all entries must be on disk 0.
                    if (numEntries != totalNumEntries ||
                        diskNumber != 0 ||
                        diskWithCentralDir != 0) {
                        throw new ZipException("no entries");
                    }

                    // The count read from EOCD must equal the number of entries ZipFile itself
                    // parses.
                    zf = new ZipFile(fileName);
                    if (numEntries != zf.size()) {
                        throw new ZipException("number of entries not matched");
                    }

                    break;
                }

                --seek;

                if (seek < stop) {
                    throw new ZipException("not found EOCD");
                }
            }
        }
        finally {
            if (zf != null) {
                zf.close();
            }
            if (raf != null) {
                raf.close();
            }
        }
    }

    /**
     * RAF の拡張クラス
     */
    private static class RAF extends RandomAccessFile {
        /**
         * Constructor
         * @param fileName ファイル名
         * @param mode モード
         * @throws FileNotFoundException
         */
        public RAF(String fileName, String mode) throws FileNotFoundException {
            super(fileName, mode);
        }

        /**
         * 2バイトの整数値をリトルエンディアンで読み込む
         * @return 整数値
         * @throws IOException
         */
        public int readShortLE() throws IOException {
            // The first byte is the low byte: bytes 0x34, 0x12 read as 0x1234. readByte throws
            // EOFException past the end of file.
            return (readByte() & 0xff) << 0 |
                   (readByte() & 0xff) << 8;
        }
    }
}
