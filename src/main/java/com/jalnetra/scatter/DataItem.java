/*
 * Wraps one stored content file and its metadata. Type checks use a MIME type derived lazily from
 * the extension, and other methods read the file for full text, a short preview, or a detected
 * email address or URL. Preview images are rendered into a PNG cache under the app's files
 * directory, and that cache is wiped the first time any preview path is requested after the class
 * loads. loadPreviewImage fills the cache on a background task and hands the decoded bitmap back
 * through a Handler. Pending items never touch the file, equality uses only fileId, and selection
 * lives in DataModel.instance.
 */
package com.jalnetra.scatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.WindowManager;

import com.jalnetra.scatter.util.FilePreviews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class DataItem {
	
	public static final String WELCOME_TO_SCATTER_TXT = "welcome-to-scatter.txt";

	public interface OnImageLoadListener {
		public void onImageLoaded(DataItem item, int position, Bitmap image);
	}
	
	/**
	 * Static, so the cache wipe in getPreviewFilePathForFile happens once for all items, not once
	 * per item.
	 */
	private static boolean previewsCleaned=false;
	
	/**
	 * The last path component of contentFilePath, used as the preview cache key; items whose
	 * content files share a name map to the same preview file.
	 */
	private final String fileName;
	private final String extension;
	private final long timestamp;
	private final long size;
	
	private final String fileId;
	private String mimeType;
	
	private final String visibleFileName;
	
	private final String contentFilePath;
	
	/**
	 * Guarded by previewLock; while one background load runs for this item, further
	 * loadPreviewImage calls return at once and are dropped, not queued.
	 */
	private boolean previewLoading;
	private Object previewLock = new Object();
	
	private final boolean isPending;
	
	private DataItem(String fileId, String contentFilePath, String visibleFileName, String extension, long size, long timestamp, boolean pending){
		this.fileId=fileId;
		this.contentFilePath=contentFilePath;
		this.fileName=new File(contentFilePath).getName();
		this.visibleFileName=visibleFileName;
		this.extension=extension;
		this.timestamp=timestamp;
		this.size=size;
		this.isPending = pending;
	}
	
	public static DataItem forContentFile(String fileId, String contentFilePath, String visibleFileName, String extension, long size, long timestamp, boolean pending){
		return new DataItem(fileId,contentFilePath,visibleFileName,extension,size,timestamp,pending);
	}
	
	/**
	 * Reads the whole file in 1000-char chunks with FileReader, so the platform default charset
	 * applies; pending items yield an empty string.
	 */
	public CharSequence getTextContent() throws IOException{
		if(isPending) return "";
		StringBuffer sb = new StringBuffer();
		
		Reader reader= new FileReader(contentFilePath);
		
		char[] buf = new char[1000];
		int read = 0;
		while((read=reader.read(buf))!=-1){
			sb.append(buf,0,read);
		}
		reader.close();
		
		return sb;
	}
	
	public String getContentFilePath(){
		return contentFilePath;
	}

	public void deletePreview(Context context) {
		String previewFileName = getPreviewFilePathForFile(context,fileName);
		File pf=new File(previewFileName);
		pf.delete();
	}

	public CharSequence getPreviewText() throws IOException {
		// Pending items show an ellipsis placeholder and non-text files have no text preview
		// (null); the welcome message gets a limit of 100 instead of 5.
		if(isPending) return "\u2026";
		if(!isText()) return null;
		
		return FilePreviews.getPreviewTextOfTextFile(contentFilePath,isWelcomeMessage() ? 100 : 5);
	}

	public boolean isWelcomeMessage() {
		return isText() && WELCOME_TO_SCATTER_TXT.equals(visibleFileName);
	}
	
	/**
	 * Creates the .previews directory on demand; on the first call it deletes every file in it, so
	 * previews from earlier runs are rebuilt.
	 */
	private static String getPreviewFilePathForFile(Context context, String fileName){
		File dir= new File(context.getFilesDir(),".previews");
		if(!dir.exists()) dir.mkdir();
		if(!previewsCleaned){
			previewsCleaned=true;
			for(File f : dir.listFiles()){
				f.delete();
			}
		}
		return new File(dir,fileName+".preview").getAbsolutePath();
	}
	
	private void preparePreviewImage(Context context){
		if(isImage() || isVideo()){
			String previewFileName = getPreviewFilePathForFile(context,fileName);
			// The preview is generated only when no cache file exists; once written it is reused
			// until the wipe or deletePreview removes it.
			if(!new File(previewFileName).exists()){
				try {
					Bitmap preview=null;
					if(isImage()){
						preview = FilePreviews.getPreviewImageOfImageFile(context, contentFilePath,getPreviewImageMaxDimension(context));
					} else if(isPreviewableVideo()){
						preview = FilePreviews.getPreviewImageOfVideoFile(context, contentFilePath,getPreviewImageMaxDimension(context));
					}
					// Video types that are not previewable leave preview null, so no file is
					// written and the later FileInputStream in loadPreviewImage fails and is
					// silently ignored.
					if(preview!=null){
						OutputStream previewStream= new FileOutputStream(previewFileName);
						preview.compress(Bitmap.CompressFormat.PNG,100,previewStream);
						previewStream.close();
					}
				} catch (IOException e){
					AppLog.e(e);
				}
			}
		}
	}
	
	public static Rect getPreviewImageMaxDimension(Context context){
		float density=context.getResources().getDisplayMetrics().density;
		WindowManager wm= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		// Width is 240 dp or the screen's shorter side minus 200 dp, whichever is smaller,
		// converted to pixels. Example at density 2 on 1080x1920: 1080/2 = 540, minus 200 is 340,
		// min with 240 gives 240, times 2 gives 480 px.
		int max=(int) (Math.min(240, (int)(Math.min(wm.getDefaultDisplay().getHeight(), wm.getDefaultDisplay().getWidth())/density)-200)*density);
		
		// Height is three quarters of the width with integer division, so 480 gives 360.
		return new Rect(0,0,max,max*3/4);
	}
	
	public static Rect getWidgetPreviewImageMaxDimension(Context context){
		float density=context.getResources().getDisplayMetrics().density;
		
		// A fixed 60x35 dp box converted to pixels, e.g. 120x70 at density 2.
		return new Rect(0,0,(int)(60*density),(int)(35*density));
	}
	
	public void loadPreviewImage(final Context context, final int position, final OnImageLoadListener listener) {
		// Pending items have no file yet, so the listener is never called for them.
		if(isPending) return;
		
		synchronized(previewLock){
			if(previewLoading) return;
			previewLoading=true;
		}
		
		// The Handler binds to the calling thread's Looper, so the caller needs one, and the
		// listener runs back on that thread rather than the background one.
		final Handler handler = new Handler();
		new AsyncTask<Object,Object,Object>(){
			@Override
			protected Object doInBackground(Object... params) {
				try {
					preparePreviewImage(context);
					
					String previewFileName = getPreviewFilePathForFile(context,fileName);
					InputStream is= new FileInputStream(previewFileName);
					final Bitmap image = BitmapFactory.decodeStream(is);
					is.close();
					
					
					// The position is passed back unchanged so the caller can match the bitmap to
					// the row that asked for it.
					handler.post(new Runnable(){
						@Override
						public void run() {
							listener.onImageLoaded(DataItem.this,position,image);
						}
					});

				} catch(IOException e){
					// no preview available
				} finally{
					// Cleared on every outcome, including failure, so a later call can try again.
					synchronized(previewLock){
						previewLoading=false;
					}
				}
				return null;
			}
		}.execute();
		
	}
	
	public String getEmailContent() throws IOException {
		if(isPending) return null;
		if(!isText()) return null;
		if(isUrl()) return null;
		
		// The file is reopened here even though the isUrl check above already read it.
		BufferedReader textReader= new BufferedReader(new FileReader(contentFilePath),1000);
		
		String line=textReader.readLine();
		if(line==null) {
			textReader.close();
			return null;
		}
		
		line=trim(line);
		// Any second line, even an empty one, makes the content not an email address.
		String line2=textReader.readLine();
		textReader.close();
		if(line2!=null || line.length()<=0 || !Character.isLetterOrDigit(line.charAt(0)) || !line.contains("@") || !line.contains(".")) return null;
		
		return line;
	}
	
	public String getUrlContent() throws IOException {
		if(isPending) return null;
		if(!isText()) return null;
		
		BufferedReader textReader= new BufferedReader(new FileReader(contentFilePath),1000);
		
		String line=textReader.readLine();
		if(line==null) {
			textReader.close();
			return null;
		}
		
		line=trim(line);
		String line2=textReader.readLine();
		textReader.close();
		if(line2==null && (line.startsWith("http:") || line.startsWith("https:"))){
			// single line with a scheme, use as is
		} else if(line2==null && line.startsWith("www.")){
			line="http://"+line;
		} else return null;
		
		return line;
	}

	private String trim(String line){
		line=line.trim();
		while(line.length()>0 && line.charAt(0)=='\uFEFF'){
			line=line.substring(1,line.length());
		}
		return line;
	}
	
	/**
	 * Read failures count as not a URL rather than propagating.
	 */
	public boolean isUrl(){
		try {
			return getUrlContent()!=null;
		} catch (IOException e) {
		}
		return false;
	}
	
	public boolean isEmail(){
		try {
			return getEmailContent()!=null;
		} catch (IOException e) {
		}
		return false;
	}
	
	public boolean isText() {
		return MimeTypeUtil.isText(getMimeType());
	}

	public boolean isImage() {
		return MimeTypeUtil.isImage(getMimeType());
	}

	public boolean isAudio() {
		return MimeTypeUtil.isAudio(getMimeType());
	}
	
	public boolean isPreviewableVideo(){
		return MimeTypeUtil.isPreviewableVideo(getMimeType());
	}
	
	public boolean isVideo(){
		return MimeTypeUtil.isVideo(getMimeType());
	}

	public long getFileSize(){
		return size;
	}
	
	public long getTime(){
		return timestamp;
	}

	/**
	 * Computed from the extension on first use and cached in mimeType.
	 */
	public String getMimeType() {
		if(mimeType==null){
			mimeType=MimeTypeUtil.getFileMimeType(getExtension());
		}
		return mimeType;
	}
	
	public String getVisibleFileName(){
		// The welcome message is shown with an empty name.
		return isWelcomeMessage() ? "" : visibleFileName;
	}
	
	public String getExtension(){
		return extension;
	}

	public boolean isPending() {
		return isPending;
	}

	/**
	 * Drops only the last extension: "a.tar.gz" gives "a.tar", a name without a dot is returned
	 * whole, and ".x" gives "".
	 */
	public String getSimpleName() {
		if(visibleFileName==null) return "";
		int dot=visibleFileName.lastIndexOf('.');
		return dot==-1 ? visibleFileName : visibleFileName.substring(0,dot);
	}
	
	public void setSelected(boolean selected){
		// Selection is held by DataModel.instance, not in a field of this object.
		DataModel.instance.setSelected(this,selected);
	}

	public boolean isSelected() {
		return DataModel.instance.isSelected(this);
	}
	
	public void toggleSelected(){
		setSelected(!isSelected());
	}
	
	@Override
	public int hashCode(){
		// Only fileId counts for hashing and equals, so items with the same id are interchangeable
		// as map keys even if other fields differ.
		return fileId.hashCode();
	}
	
	@Override
	public boolean equals(Object o){
		return (o instanceof DataItem) && ((DataItem)o).fileId.equals(fileId);
	}

	public String getFileId() {
		return fileId;
	}

	public int getIconId() {
		return MimeTypeUtil.getIcon(getMimeType());
	}
	
}
