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
        // Set buffer to empty string
        buffer = "";
    }
    
    private void resetPosition() {
        // Reset readPosition to 0
        readPosition = 0;
    }
    
    public final boolean isMismatch() {
        // Reset readPosition to 0
        resetPosition();
        // Read as many characters as expectedValue has and compare them to it
        String charsRead;
        if (!(charsRead = readChars(expectedValue.length())).equals(expectedValue)) {
            return true;
        }
        // Returns false if equal
        return false;
    }
    
    public final void appendString(String data) {
        // Append data to buffer - use StringBuffer
        buffer = new StringBuffer().append(buffer).append(data).toString();
    }
    
    public final void writeBoolean(boolean value) {
        int boolValue;
        if (value) {
            boolValue = 1;
        } else {
            boolValue = 0;
        }
        // Convert to byte - call writeByte((byte) boolValue)
        writeByte((byte) boolValue);
    }
    
    public final void writeString(String value) {
        // Write string length as byte - call writeByte((byte) value.length())
        writeByte((byte) value.length());
        // Write string data - call appendString(value)
        appendString(value);
    }
    
    public final void writeLong(long value) {
        // Create empty string and append long
        String longString = "" + value;
        // Call writeString(longString)
        writeString(longString);
    }
    
    public final void writeByte(byte b) {
        // Create byte array of size 1 - byte[] array = new byte[1];
        byte[] array = new byte[1];
        // Set first element to b - set array[0] = b
        array[0] = b;
        // Convert to String and append
        appendString(new String(array));
    }
    
    public final void loadRecord() {
        // Reset buffer - call resetBuffer()
        resetBuffer();
        // Reset position - call resetPosition()
        resetPosition();
        
        RecordStore store = null;
        
        try {
            // Open record store - RecordStore.openRecordStore(recordName, false)
            store = RecordStore.openRecordStore(recordName, false);
            // Get record size - store.getRecordSize(1)
            store.getRecordSize(1);
            // Get record - store.getRecord(1)
            byte[] data = store.getRecord(1);
            // Close record store - store.closeRecordStore()
            store.closeRecordStore();
            // Convert byte array to buffer - buffer = new String(data)
            buffer = new String(data);
            // Call resetPosition
            resetPosition();
        } catch (Exception e) {
            closeStore(store);
        }
    }
    
    public final byte readByte() {
        // Read chars - call readChars(1)
        byte[] byteBuffer;
        return (byteBuffer = readChars(1).getBytes())[0];
    }
    
    public final String readString() {
        String charsRead;
        // Read byte as length - call readByte()
        int length = readByte();
        // Read string - call readChars(length)
        return charsRead = readChars(length);
    }
    
    public final long readLong() {
        String buffer;
        // Read string - call readString()
        return Long.parseLong(buffer = readString());
    }
    
    public final boolean readBoolean() {
        byte boolValue;
        // Read byte - call readByte() and check if == 1
        if ((boolValue = readByte()) == 1) {
            return true;
        }
        // Returns true if equal, false if not
        return false;
    }
    
    private String readChars(int count) {
        // Initialize empty result string - String result = ""
        String result = "";
        try {
            // Read substring from buffer - buffer.substring(readPosition, readPosition + count)
            result = buffer.substring(readPosition, readPosition + count);
            // Update position - readPosition += count
            readPosition += count;
        } catch (Exception e) {
            // Intentionally empty
        }
        return result;
    }
    
    public final void saveRecord() {
        try {
            // Delete old record store - RecordStore.deleteRecordStore(recordName)
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
            // Intentionally empty
        }
        
        RecordStore store = null;
        
        try {
            // Open/Create record store - RecordStore.openRecordStore(recordName, true)
            store = RecordStore.openRecordStore(recordName, true);
            // Convert buffer to bytes - buffer.getBytes()
            byte[] data = buffer.getBytes();
            // Add record - store.addRecord(data, 0, buffer.length())
            store.addRecord(data, 0, buffer.length());
            // Close record store - store.closeRecordStore()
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
