/*
 * Wraps a resource path for StreamCache: forResource builds the locator and cache, openStream
 * opens the path through Utils, and closeStream closes a stream, ignoring any failure.
 */
import java.io.IOException;
import java.io.InputStream;

public class ResourceLocator {
   private String path;

   public ResourceLocator() {
   }

   // Strips the "resource:" prefix
   public static final StreamCache forResource(String uri) throws Exception {
      return new StreamCache(uri, new ResourceLocator(uri.substring(9)), false);
   }

   public InputStream openStream() throws IOException {
      return Utils.openResource(this.path);
   }

   public void closeStream(InputStream stream) {
      try {
         stream.close();
      } catch (Exception e) {
      }
   }

   private ResourceLocator(String path) {
      this.path = path;
   }
}
