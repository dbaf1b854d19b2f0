import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** This is a helper class to read external resources
    via DataStreams. */
public final class ResourceReader {
   
   private DataInputStream
      input;
   private InputStream stream;
   
   public ResourceReader(String file) {

      stream = null;
      input = null;

      // open the resource as a stream
      stream = getClass().getResourceAsStream(file);        
      // A missing resource gives a null stream; the failure only shows on the first read.
      input =  new DataInputStream(stream);    
   }

   public final void close() throws IOException {
      input.close();
   }

   /* WRAPPER FUNCTIONS */

   public final byte readByte() throws IOException {
      return input.readByte();
   }

   public final String readText() throws IOException {

      // read in the resource to a String variable
      int textLength = input.available();
      // Assumes available() reports the whole resource and that it starts with the 3-byte UTF-8
      // BOM, which is dropped unchecked. Resources shorter than 3 bytes throw here.
      byte [] text = new byte[textLength - 3];
      
      // Skip the UTF-8 BOM bytes
      input.read();
      input.read();
      input.read();

      input.read(text);
      return new String(text, "UTF-8");
   }
}
