package com.renralia.vg.integrity;

import android.app.Activity;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class AssetExtractor
  extends TamperDetector
{
  /**
   * Runs the base hook, then unpacks the gzipped asset to destPath.
   */
  @Override
  protected void extractFile(Activity activity, String assetName, String destPath)
  {
    super.extractFile(activity, assetName, destPath);
    
    InputStream assetIn = null;
    try
    {
      assetIn = activity.getResources().getAssets().open(assetName);
      
      gunzipTo(assetIn, destPath);
    }
    catch (IOException ignore) {}
  }
  
  /**
   * Copies in 256-byte chunks until EOF (-1). Errors are swallowed and may leave a partial file.
   */
  protected void gunzipTo(InputStream in, String outputPath)
  {
    GzipSource src = null;
    BufferedSink sinkBuffer = null;
    byte[] buffer = new byte[256];
    try
    {
      int size = -1;
      src = new GzipSource(in);
      sinkBuffer = new BufferedSink(new FileSink(outputPath));
      while ((size = src.readChunk(buffer)) != -1) {
        sinkBuffer.writeChunk(buffer, 0, size);
      }
    }
    catch (Exception ignore) {}finally
    {
      // The source is closed first. If closing it throws, the sink is not closed.
      try
      {
        if (src != null) {
          src.closeSource();
        }
        if (sinkBuffer != null) {
          sinkBuffer.closeSink();
        }
      }
      catch (IOException ignore) {}
    }
  }
  
  private class FileSink
    extends FileOutputStream
  {
    FileSink(String path)
      throws FileNotFoundException
    {
      super(path);
    }
  }
  
  private class GzipSource
    extends GZIPInputStream
  {
    GzipSource(InputStream in)
      throws IOException
    {
      super(in);
    }
    
    int readChunk(byte[] buffer)
      throws IOException
    {
      return super.read(buffer);
    }
    
    void closeSource()
      throws IOException
    {
      super.close();
    }
  }
  
  private class BufferedSink
    extends BufferedOutputStream
  {
    BufferedSink(AssetExtractor.FileSink out)
    {
      super(out);
    }
    
    void writeChunk(byte[] buffer, int offset, int size)
      throws IOException
    {
      super.write(buffer, offset, size);
    }
    
    void closeSink()
      throws IOException
    {
      super.close();
    }
  }
}
