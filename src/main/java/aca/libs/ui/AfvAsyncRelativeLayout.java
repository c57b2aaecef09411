/*
 * Shows an image loaded off the UI thread beneath a full-size child RelativeLayout that a listener
 * fills in for an item position. load() cancels any earlier task, clears the image and starts a
 * LoadTask. The task lets the listener prepare data in the background, then fill the inner layout
 * on the UI thread. It then builds a thumbnail in the background and sets it on the UI thread. The
 * bitmap crosses threads through the shared bmp field, and the replaced image is recycled when
 * recycleBitmap is set.
 */
package aca.libs.ui;

import aca.libs.AfvThumbnailMgr;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

public class AfvAsyncRelativeLayout extends RelativeLayout
{
	private Bitmap bmp = null;
	private ImageView img;
	private AsyncRelativeLayoutListener listener = null;
	private LoadTask loadTask = null;
	private boolean loadInParallel;
	/**
	 * When true, a bitmap leaving the ImageView is recycled; set it false if that bitmap may still
	 * be drawn elsewhere, since a recycled bitmap can't be drawn.
	 */
	private boolean recycleBitmap;
	/**
	 * Added after img, so it is drawn over the image; the listener receives it in
	 * onAsyncRelativeLayoutLoadDataFinished to fill in.
	 */
	private RelativeLayout relativeLayout = null;

	public AfvAsyncRelativeLayout(Context context)
	{
		super(context);
		relativeLayout = null;
		img = null;
		loadInParallel = false;
		recycleBitmap = true;
		addImageView();
		addRelativeLayout();
	}

	public void setLoadInParallel(boolean loadInParallel)
	{
		this.loadInParallel = loadInParallel;
	}
	
	public void setRecycleBitmap(boolean recycleBitmap)
	{
		this.recycleBitmap = recycleBitmap;
	}
	
	public void load(int position, int width, int height, AsyncRelativeLayoutListener listener)
	{
		// Cancelling the earlier task keeps its stale result out of this view, because its
		// UI-thread callbacks check isCancelled first.
		if (loadTask != null)
			if (!loadTask.isCancelled())
				loadTask.cancel(true);
		
		resetImageView();
	
		LoadTaskParams params = new LoadTaskParams(position, width, height);
		
		loadTask = new LoadTask(this);
		this.listener = listener;
		
		try
		{
			// si falla la ejecución de la tarea en paralelo entonces
			// intentar ejecutarla por el metodo antíguo
			executeTask(loadTask, params);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			loadTask.execute(params);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void executeTask(LoadTask loadTask, LoadTaskParams params) throws Exception
	{
		// From Honeycomb on, execute() runs tasks one at a time, so executeOnExecutor with the
		// thread pool is what lets several views load at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			loadTask.executeOnExecutor(loadInParallel ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR, params);
		else
			loadTask.execute(params);
	}
	
	public void release()
	{
		// The image is cleared only when a task was ever started; its bitmap is recycled subject
		// to recycleBitmap.
		if (loadTask != null)
		{
			if (!loadTask.isCancelled())
				loadTask.cancel(true);
			
			resetImageView();
		}
	}
	
	private void resetImageView()
	{
		recycleBitmapInImageView();
		img.setImageBitmap(null);
	}
	
	private void recycleBitmapInImageView()
	{
		Drawable drawable = img.getDrawable();
		
		if (drawable != null)
			if (drawable instanceof BitmapDrawable)
			{
				BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
				Bitmap bmp = bmpDrawable.getBitmap();
					
				// Recycling must come before img gets its next bitmap, which is the order
				// resetImageView and onBitmapLoadFinished keep.
				if (bmp != null && !bmp.isRecycled() && recycleBitmap)
					bmp.recycle();
					
				bmp = null;
			}
		drawable = null;
	}
	
	private static final class LoadTask extends AsyncTask<LoadTaskParams, LoadTaskParams, LoadTaskParams>
	{
		private AfvAsyncRelativeLayout view;
		
		public LoadTask(AfvAsyncRelativeLayout view)
		{
			this.view = view;
		}
		
		@Override
		protected LoadTaskParams doInBackground(LoadTaskParams... params)
		{
			// Checking isCancelled before each stage stops the remaining listener calls and
			// thumbnail work once load() or release() cancels the task.
			if (!isCancelled())
			{
				view.onDataLoading(params[0].position);
			
				if (!isCancelled())
				{
					// Hands the same params to onProgressUpdate on the UI thread, so the listener
					// fills relativeLayout while bitmap work goes on here.
					publishProgress(params);
				
					if (!isCancelled())
						view.onBitmapLoading(params[0]);
				}
			}
			return params[0];
		}
		
		@Override
		protected void onProgressUpdate(LoadTaskParams... values)
		{
			// verificamos que nuestra propia tarea no se encuentre cancelada
			if (!isCancelled())
				view.onDataLoadFinished(values[0].position);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(LoadTaskParams result)
		{
			if (!isCancelled())
				view.onBitmapLoadFinished(result);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Called from doInBackground, so the listener runs off the UI thread here.
	 */
	void onDataLoading(int position)
	{
		if (listener != null)
			listener.onAsyncRelativeLayoutLoadingData(position);
	}
	
	void onDataLoadFinished(int position)
	{
		if (listener != null)
			listener.onAsyncRelativeLayoutLoadDataFinished(position, relativeLayout);
	}
	
	/**
	 * Runs off the UI thread and leaves its result in bmp for onBitmapLoadFinished. A null path
	 * leaves bmp null, so the image stays cleared. A path whose file is missing is swapped for the
	 * listener's fallback path, passed to createThumbnail with load()'s width and height.
	 */
	void onBitmapLoading(LoadTaskParams params)
	{
		bmp = null;
		if (listener != null)
		{
			// obtener el path de la imágen correspondiente al item actual
			String bmpPath = listener.onAsyncRelativeLayoutLoadingBitmap(params.position);
			
			// si se obtuvo una ruta, crear la miniatura; si el archivo
			// no existe se usa la imágen alternativa del listener
			if (bmpPath != null)
				// obtener el bitmap
				bmp = AfvThumbnailMgr.createThumbnail(new File(bmpPath).exists() ? bmpPath : listener.onAsyncRelativeLayoutLoadingBitmapNotFound(), 
						params.x, params.y);
		}
	}
	
	void onBitmapLoadFinished(LoadTaskParams params)
	{
		recycleBitmapInImageView();
		img.setImageBitmap(bmp);
	}
	
	private void createImageView()
	{
		@SuppressWarnings("deprecation")
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		img = new ImageView(getContext());
		img.setLayoutParams(layoutParams);
	}
	
	private void createRelativeLayout()
	{
		@SuppressWarnings("deprecation")
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		relativeLayout = new RelativeLayout(getContext());
		relativeLayout.setLayoutParams(layoutParams);
	}
	
	private void addImageView()
	{
		createImageView();
		addView(img);
	}
	
	private void addRelativeLayout()
	{
		createRelativeLayout();
		addView(relativeLayout);
	}
	
	/**
	 * Point's x and y carry the thumbnail width and height given to load().
	 */
	private static class LoadTaskParams extends Point
	{
		public final int position;
		
		public LoadTaskParams(int position, int x, int y)
		{
			super(x, y);
			this.position = position;
		}
	}
	
	public interface AsyncRelativeLayoutListener
	{
		void onAsyncRelativeLayoutLoadingData(int position);
		
		void onAsyncRelativeLayoutLoadDataFinished(int position, RelativeLayout relativeLayout);
		
		String onAsyncRelativeLayoutLoadingBitmap(int position);
		
		String onAsyncRelativeLayoutLoadingBitmapNotFound();
	}
}
