/*
 * Builds a save image by appending fields in order to one string, then stores it as record 1 of a
 * named record store. Reading walks the same string with a cursor, so fields must be read back in
 * exactly the order they were written. An expected marker string at the front lets isMismatch spot
 * data of another layout.
 */
import javax.microedition.rms.RecordStore;

public final class SaveDataBuffer {
    
    private String recordName;
    private String buffer;
    private int readPosition;
    public String expectedValue;
    
    public SaveDataBuffer(String recordName, String expectedValue) {
        this.recordName = recordName;
        this.expectedValue = expectedValue;
        resetBuffer();
        resetPosition();
    }
    
    private void resetBuffer() {
        buffer = "";
    }
    
    private void resetPosition() {
        readPosition = 0;
    }
    
    public final boolean isMismatch() {
        // Rewinds to the start, so isMismatch must be called before any field reads; on a match
        // the cursor is left just past the marker, ready for the first field.
        resetPosition();
        // Read as many characters as expectedValue has and compare them to it
        if (!readChars(expectedValue.length()).equals(expectedValue)) {
            return true;
        }
        return false;
    }
    
    public final void appendString(String data) {
        buffer = new StringBuffer().append(buffer).append(data).toString();
    }
    
    public final void writeBoolean(boolean value) {
        int boolValue;
        if (value) {
            boolValue = 1;
        } else {
            boolValue = 0;
        }
        writeByte((byte) boolValue);
    }
    
    public final void writeString(String value) {
        // A one-byte length goes before the text; for example, writeString("42") appends a byte of
        // value 2 and then "42", and readString reads that byte to know how many characters
        // follow.
        writeByte((byte) value.length());
        appendString(value);
    }
    
    public final void writeLong(long value) {
        // Longs are stored as decimal text, so 1500 becomes a length byte of 4 and then "1500",
        // and readLong parses it back.
        writeString("" + value);
    }
    
    public final void writeByte(byte b) {
        byte[] array = new byte[1];
        array[0] = b;
        appendString(new String(array));
    }
    
    public final void loadRecord() {
        resetBuffer();
        resetPosition();
        
        RecordStore store = null;
        
        try {
            store = RecordStore.openRecordStore(recordName, false);
            // This throws when record 1 is missing, which skips to the catch and leaves the buffer
            // empty.
            store.getRecordSize(1);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            buffer = new String(data);
            resetPosition();
        } catch (Exception e) {
            closeStore(store);
        }
    }
    
    public final byte readByte() {
        return readChars(1).getBytes()[0];
    }
    
    public final String readString() {
        int length = readByte();
        return readChars(length);
    }
    
    public final long readLong() {
        return Long.parseLong(readString());
    }
    
    public final boolean readBoolean() {
        if (readByte() == 1) {
            return true;
        }
        return false;
    }
    
    private String readChars(int count) {
        String result = "";
        try {
            // Reading past the end makes substring throw; the cursor then stays put and an empty
            // string is returned.
            result = buffer.substring(readPosition, readPosition + count);
            readPosition += count;
        } catch (Exception e) {
            // Intentionally empty
        }
        return result;
    }
    
    public final void saveRecord() {
        try {
            // Deleting the old store first means the fresh store created below holds only this one
            // record, which gets ID 1, the ID that loadRecord reads.
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
            // Intentionally empty
        }
        
        RecordStore store = null;
        
        try {
            store = RecordStore.openRecordStore(recordName, true);
            byte[] data = buffer.getBytes();
            store.addRecord(data, 0, buffer.length());
            store.closeRecordStore();
        } catch (Exception e) {
            closeStore(store);
        }
    }
    
    private static void closeStore(RecordStore store) {
        try {
            // Close the record store left open by a failed read or write
            store.closeRecordStore();
        } catch (Exception e) {
            // Intentionally empty: not opened, or closed already
        }
    }
}
