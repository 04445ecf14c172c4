/*
 * Supplies the extraction step that TamperDetector.readList calls. It opens the named asset and
 * gunzips it to the given path, so the list files are stored gzip-compressed in assets. All I/O
 * errors are swallowed, and readList then finds a missing or partial file.
 */
package com.renralia.vg.integrity;

import android.app.Activity;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class AssetExtractor
  extends TamperDetector
{
  @Override
  protected void extractFile(Activity activity, String assetName, String destPath)
  {
    // The base implementation has an empty body.
    super.extractFile(activity, assetName, destPath);
    
    InputStream assetIn = null;
    try
    {
      // A missing asset throws IOException here, so no file is written and readList's FileReader
      // then fails and returns null.
      assetIn = activity.getResources().getAssets().open(assetName);
      
      gunzipTo(assetIn, destPath);
    }
    catch (IOException ignore) {}
  }
  
  protected void gunzipTo(InputStream in, String outputPath)
  {
    GZIPInputStream src = null;
    BufferedOutputStream sinkBuffer = null;
    // The data is copied in 256-byte chunks until read returns -1 at the end of the stream.
    byte[] buffer = new byte[256];
    try
    {
      int size = -1;
      src = new GZIPInputStream(in);
      sinkBuffer = new BufferedOutputStream(new FileOutputStream(outputPath));
      while ((size = src.read(buffer)) != -1) {
        sinkBuffer.write(buffer, 0, size);
      }
    }
    catch (Exception ignore) {}finally
    {
      try
      {
        if (src != null) {
          // Closing the gzip stream also closes the asset stream passed in.
          src.close();
        }
        if (sinkBuffer != null) {
          sinkBuffer.close();
        }
      }
      catch (IOException ignore) {}
    }
  }
}
