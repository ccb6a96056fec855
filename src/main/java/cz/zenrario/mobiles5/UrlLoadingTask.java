/*
 * Downloads an image for an ImageViewEx on a background thread, then shows it on the UI thread, or
 * shows a refresh icon and an error text. doInBackground normally opens the URL twice: first it
 * reads only the bounds, to reject images wider or taller than 1024 px, and then it decodes. An
 * SSLException on an https URL sends the load through loadHttps instead, and so does an earlier
 * full HTTPS read recorded in the static useLoadHttps. Accepted images go into the view's cacheUrl
 * while cachedSize is under 10 MiB.
 */
package cz.zenrario.mobiles5;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

//*************************************************************************************
class UrlLoadingTask extends AsyncTask<Void, Integer, Void> {
	  private ImageViewEx imgEx;
	  
	  /**
	   * The stream being read is kept in a field so that onCancelled and the error paths can close
	   * it. Each close is done while holding a lock on the stream, and the field is then cleared.
	   */
	  private InputStream urlInputStream = null;
	  private Drawable    loadedImg;
	  private String      url;
	  private String      errMsg = "";
	  
	  public  UrlLoadingTask(ImageViewEx aImgEx, String aUrl) {
		 imgEx = aImgEx;
	     url   = aUrl;
	  }

	  @Override
	  protected Void doInBackground(Void... arg0) {
	    urlInputStream = null;
	    loadedImg  = null;
	    try {
	      // Once any task has set useLoadHttps, later https URLs skip the openStream attempt and
	      // go straight to loadHttps. http URLs always take the two-pass path below.
	      if (url.toLowerCase().startsWith("https") && useLoadHttps) {
	        loadHttps();
	      }
	      else {
	        try {
	          BitmapFactory.Options opts = new BitmapFactory.Options();
	          // With inJustDecodeBounds set, this decode allocates no pixels and returns no
	          // bitmap. It only fills outWidth and outHeight for the size check.
	          opts.inJustDecodeBounds = true;
	          URL aUrl = new URL(url);
	          urlInputStream = aUrl.openStream();
	          if (urlInputStream != null) {
	            synchronized(urlInputStream) {
	              BitmapFactory.decodeStream(urlInputStream, null, opts);
	              urlInputStream.close();
	              urlInputStream = null;
	            }
	            if (opts.outHeight > 1024 || opts.outWidth > 1024) {
	              errMsg = String.format("%s\nImage too big: %d x %d", url, opts.outWidth, opts.outHeight);
	              return null;
	            }
	            // The bounds pass used up the first stream, so the URL is fetched a second time
	            // for the real decode.
	            urlInputStream = aUrl.openStream();
	            synchronized(urlInputStream) {
	              Bitmap bmp = BitmapFactory.decodeStream(urlInputStream);
	              loadedImg  = bmp != null ? new BitmapDrawable(bmp) : null;
	              urlInputStream.close();
	              urlInputStream = null;
	            }
	            if (loadedImg == null) {
	              errMsg = String.format("%s\nDecoding image failed", url);
	              return null;
	            }
	            // cachedSize counts pixels, not bytes, and it is checked before adding, so the
	            // last entry can overshoot. At 10,000,000, a 1024 x 1024 image adds 1,048,576 and
	            // brings it to 11,048,576; after that, nothing more is cached.
	            if (imgEx.cachedSize < 10 * 1024 * 1024) {
	              imgEx.cachedSize += opts.outHeight * opts.outWidth;
	              imgEx.cacheUrl.put(url, loadedImg);
	            }
	          }
	          else {
	            errMsg = String.format("%s\nOpening stream failed", url);
	            return null;
	          }
	        }
	        catch (Exception e) {
	          try{
	            if (urlInputStream != null) {
	              synchronized(urlInputStream) {
	                urlInputStream.close();
	                urlInputStream = null;
	              }
	            }
	          }
	          catch (Exception ee) {}
	          // TLS failures on https URLs are retried through loadHttps. Anything loadHttps
	          // throws falls through to the outer catch.
	          if (e instanceof SSLException && url.toLowerCase().startsWith("https")) {
	            loadHttps();
	          }
	          else {
	            errMsg = "" + e.getMessage();
	          }
	        }
	      }
	    }
	    catch (Exception e) {
	      errMsg = e instanceof FileNotFoundException ? "File not found\n" : ""; 
	      errMsg += e.getMessage();
	    }
	    return null;
	  }
	  
	  /**
	   * Static, so every task in the process shares it. It is set in loadHttps after a complete
	   * read and is never reset here.
	   */
	  private static boolean useLoadHttps = false;
	  /**
	   * Built once at class load from the default TrustManagerFactory initialized with a null
	   * KeyStore. It is null if that setup throws.
	   */
	  static final TrustManager[] trustAllCerts = defaultTrustManagers();

	  private static TrustManager[] defaultTrustManagers() {
	    try {
	      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	      tmf.init((KeyStore) null);
	      return tmf.getTrustManagers();
	    }
	    catch (Exception e) {
	      return null;
	    }
	  }

	  /**
	   * Uses a single request through HttpsURLConnection with a TLS SSLContext built from
	   * trustAllCerts, and buffers the whole body in memory. It then runs the same bounds check,
	   * decode and caching as the stream path, but on the byte array. Problems go into errMsg;
	   * other exceptions propagate after the finally block closes the buffer, the stream and the
	   * connection.
	   */
	  private void loadHttps() throws Exception {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    HttpsURLConnection    conn = null;
	    try{
	      SSLContext sc = SSLContext.getInstance("TLS");
	      sc.init(null, trustAllCerts, null);
	      URL aUrl  = new URL(url);
	      conn = (HttpsURLConnection)aUrl.openConnection();
	      conn.setSSLSocketFactory(sc.getSocketFactory());
	      urlInputStream = conn.getInputStream();
	      if (urlInputStream != null) {
	        synchronized(urlInputStream) {
	          byte[] buffer = new byte[8192];
	          int    cnt    = 0;
	          for (int bytesReaded;;) {
	             if ((bytesReaded = urlInputStream.read(buffer)) == -1) {
	               urlInputStream.close();
	               urlInputStream = null;
	               break;
	             }
	             baos.write(buffer, 0, bytesReaded);
	             cnt += bytesReaded;
	             // Bodies over 500,000 bytes are dropped mid-read. Returning here leaves
	             // urlInputStream and conn set, so the finally block closes and disconnects them,
	             // and useLoadHttps stays unchanged.
	             if (cnt > 500000) {
	               errMsg = String.format("%s\nImage too big", url);
	               baos.close();
	               return;
	             }
	          }
	        }
	        // Clearing conn after disconnecting stops the finally block from disconnecting it a
	        // second time.
	        conn.disconnect();
	        conn = null;
	        baos.flush();
	        byte[] btA = baos.toByteArray();
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inJustDecodeBounds = true;
	        BitmapFactory.decodeByteArray(btA, 0, btA.length, opts);
	        if (opts.outHeight > 1024 || opts.outWidth > 1024) {
	          errMsg = String.format("%s\nImage too big: %d x %d", url, opts.outWidth, opts.outHeight);
	        }
	        else {
	          Bitmap bmp = BitmapFactory.decodeByteArray(btA, 0, btA.length);
	          loadedImg  = bmp != null ? new BitmapDrawable(bmp) : null;
	          if (loadedImg == null) {
	            errMsg = String.format("%s\nDecoding image failed", url);
	          }
	          else if (imgEx.cachedSize < 10 * 1024 * 1024) {
	            imgEx.cachedSize += opts.outHeight * opts.outWidth;
	            imgEx.cacheUrl.put(url, loadedImg);
	          }
	        }
	        // Set after any full read, whether or not the image then passed the size check or
	        // decoded.
	        useLoadHttps = true;
	      }
	      else {
	        errMsg = String.format("%s\nOpening stream failed", url);
	      }
	    }
	    finally {
	      try {
	        if (baos != null) 
	          baos.close();
	      }
	      catch (Exception e) {}
	      try {
	        if (urlInputStream != null) {
	          synchronized(urlInputStream) {
	            urlInputStream.close();
	            urlInputStream = null;
	          }
	        }
	      }
	      catch (Exception e) {}
	      if (conn != null) {
	        try {
	          conn.disconnect();
	        }
	        catch (Exception e) {}
	      }
	    }
	  }
	  
	  @Override
	  protected void onPostExecute(Void result) {
	    if (!isCancelled() && imgEx.isShown()) {
	      if (loadedImg == null) {
	        imgEx.setImageResource(R.drawable.ic_refresh, false);
	        imgEx.curTouchMode = 2;
	        if (!TextUtils.isEmpty(errMsg)) {
	          imgEx.setErrMessage(errMsg);
	        }
	      }
	      else {
	        imgEx.setImageDrawable(loadedImg, true);
	      }    
	    }
	  }
	  
	  @Override
	  protected void onCancelled() {
	    // Closes any stream the background thread may still have open and clears the field before
	    // the base cancellation handling runs.
	    try{
	      if (urlInputStream != null) {
	        synchronized(urlInputStream) {
	          urlInputStream.close();
	          urlInputStream = null;
	        }
	      }
	    }
	    catch (Exception e) {}
	    super.onCancelled();
	  }

}
