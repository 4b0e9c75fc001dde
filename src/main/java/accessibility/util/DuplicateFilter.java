/*
 * Remembers Adler-32 checksums of the UTF-8 bytes of recently seen strings, ordered from least to
 * most recently seen, so checkAndRecord reports whether a string matches one of up to 255
 * remembered checksums; different strings with equal checksums also count as repeats.
 */
package accessibility.util;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

public class DuplicateFilter {
    private LinkedList recent = new LinkedList();

    private long checksumOf(String text) {
        Checksum checksum = new Adler32();
        byte[] data = null;

        try {
            data = text.getBytes("UTF-8");
        } catch(UnsupportedEncodingException e) {
            Logger.error("CRUFT_CLEANER", "Could not convert string to bytes: "+text);
            return 1;
        }

        checksum.update(data, 0, data.length);

        return checksum.getValue();
    }

    public boolean checkAndRecord(String text) {
        long checksum = checksumOf(text);
        int foundIndex = recent.indexOf(checksum);

        if(foundIndex >= 0) {
            // Seen before: move it to the end (most recent)
            recent.remove(foundIndex);
            recent.add(checksum);
            return true;
        } else {
            recent.add(checksum);

            // Hits are moved to the end, so index 0 always holds the least recently seen entry and
            // is the one evicted.
            if (recent.size() > 255) {
                // Drop the oldest entry
                recent.remove(0);
            }

            return false;
        }
    }

}
