/*
 * Manages the app's offline content: it finds the data folder, installs the question database from
 * zipped assets through a temporary folder, and keeps an in-memory map of media entries built from
 * the catalog table, which drives the media downloader. init installs the asset database when none
 * is installed or the installed name sorts below a fixed baseline. It then registers a logging
 * handler and restores the stored download-connection choice. populateMediaMap rebuilds the media
 * map by mark and sweep and starts a download of every entry, while provideMedia raises priorities
 * for one question set. The static maps, handler list and connection choice are shared by all
 * callers.
 */
package com.lorvotro.theo2.ContentManager;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.lorvotro.theo2.Core.LicenseClass;
import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.QuestionSet;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.DAO.JPEG_Encrypt_InputStream;
import com.lorvotro.theo2.DAO.Persistenz;
import com.lorvotro.theo2.DAO.TheoSQLITE;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Theo_APP;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipInputStream;

public class ContentManager { 

	/**
	 * Baseline database name. init reinstalls the asset database whenever the installed name
	 * compares below this one case-insensitively, using plain string order.
	 */
	private static final String MOFAFIXDATABASE = "DB_20200407";
	
	private static final String KEY_DOWNLOADCONNECTION = "KEY_DOWNLOADCONNECTION" ;
	
	/**
	 * A database name containing this suffix is cut back to its part before the first dot by
	 * getNormalizedDBVersion, which also logs a corruption warning.
	 */
	public static final String DB_CORRUPT=".corrupt";
	
	/**
	 * getDBVersion deletes any database file whose name contains this text while it scans the data
	 * folder.
	 */
	private static final String DB_MARK=".mark";
	
	/**
	 * getDefaultResolution compares the ratio of needed hires bytes to free bytes against this
	 * value.
	 */
	private static final double RESOLUTION_THRESHOLD = 0.9;
	

	public static enum DOWNLOADTSTATE{OK,INPROGRESS,WAITING,FAILED,NONETWORK,NOSTORAGE,MOBILEDATA,INSUFFICIENTSTORAGE,DOWNLOADFINISHED}
	public static enum MediaType{PICTURE,STARTPICTURE,STOPPICTURE,VIDEO}
	
	private static final String PATH_DATA = "theo";
	private static final String PATH_DOWNLOADCACHE = "DownloadCache";
	private static final String PATH_MEDIA = "media";
	/**
	 * This is the same name as PATH_MEDIA, so the deprecated folder is the media root that holds
	 * the per-resolution subfolders.
	 */
	private static final String DEPRECATED_PATH_MEDIA = "media"; 
	private static final String PATH_TEMPDB = "TEMPDB";
	
	/**
	 * getMediaFolder indexes this array with the resolution value, so its order must match the
	 * resolution constants; UNKNOWN is mapped to lores before indexing so that it stays in range.
	 */
	private static final String[] mediapath = {"lores","hires"};

	private static final String DATABASES = "databases";
	
	public static final String DB_PREFIX = "DB";

	private static final String START_SUFFIX = "_anfang";

	private static final String STOP_SUFFIX = "_ende";

	public static final String ZIP_SUFFIX = ".ZIP";


	/**
	 * Size of the copy buffer used when decrypting a video into the download cache (1 MiB).
	 */
	private static final int BUFFERSIZE = 1048576;

	/**
	 * Values for Message.what; the internal handler reacts only to ON_DOWNLOAD_PROGRESS.
	 */
	public class MESSAGES 
	{
		public static final int ON_DOWNLOAD_PROGRESS = 2;
		public static final int ON_DOWNLOAD_FINISHED = 3;
	}

	/**
	 * Returns true only when the connectivity service reports an active network of mobile type;
	 * with no service or no active network the result is false.
	 */
	public static boolean isMobileData() {
		ConnectivityManager connectivityManager = (ConnectivityManager) Theo_APP.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			return netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		}
		return false;
	}

	
	/**
	 * Any active network counts, whatever its type or connection state.
	 */
	public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) Theo_APP.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null )  {
            return true;
        }
        return false;
    }


	/**
	 * The order of steps matters. The downloader is stopped and polled every 10 ms until it stops
	 * running, so no download writes into the folder being deleted. The folder of the old
	 * resolution is deleted before the new one is set, because deleteMediaFolder resolves the
	 * folder from the current resolution. Rebuilding the map then restarts the download for the
	 * new resolution. An interrupt is only printed, and waiting continues.
	 */
	public static void changeResolution(int resolution) {
		TheoLog.log(Log_Channel.CONTENT_MEDIA, "change resolution to " + resolution);
		MediaDownloader.stopit();
		while(MediaDownloader.isRunning())
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		ContentManager.deleteMediaFolder();
		Theo.setContentResolution(resolution);
		ContentManager.populateMediaMap();		
	}


	//Handler für Events
	private static List<Handler> handlers = new ArrayList<Handler>();
	
	public static void addHandler(Handler h)
	{
		handlers.add(h);
	}
	
	public static boolean removeHandler(Handler h)
	{
		return handlers.remove(h);
	}
	
	/**
	 * Calls each registered handler's handleMessage directly, in registration order, so it runs
	 * synchronously on the caller's thread instead of being queued on the handler's looper.
	 */
	protected static void handleMessage(Message m)
	{
		for (Handler h :handlers)
		{
			h.handleMessage(m);
		}
	}
	
	/**
	 * Temporäres Verzeichnis für die zu installierende Datenbank,
	 * wird im Bedarfsfall angelegt
	 */
	private static File getTempDBFolder()
	{
		// Holds the unzipped database until installDB moves it into the data folder.
		File file = new File(getDataFolder(),PATH_TEMPDB);
		if (!file.isDirectory())
			file.mkdirs();
		return file;
	}

	/**
	 * Holds the decrypted video copies that decrypt writes under random names.
	 */
	protected static File getDownloadCache()
	{
		File file = new File(getDataFolder(),PATH_DOWNLOADCACHE);
		if (!file.isDirectory())
			file.mkdirs();
		return file;
	}

	/**
	 * das Verzeichnis in dem die Medien
	 * mit heruntergeladenen Datenbanken
	 * abgelegt werden
	 * 
	 * @return das theo-Verzeichnis im ExternalStorage Verzeichnis (wird im Bedarfsfall angelegt),
	 *         sonst das interne Files-Verzeichnis
	 */
	public static File getDataFolder()
	{
		// External storage is preferred: the theo folder under the app's external files dir is
		// used if the disk is mounted and the folder exists or can be made. Otherwise the internal
		// files dir is used. If that also fails, the value is still returned after logging, so
		// callers may get a non-directory.
		File dataFolder = null;

		//wenn External_STORAGE vorhanden
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			dataFolder = new File(Theo_APP.getContext().getExternalFilesDir(null),PATH_DATA);
			if (!dataFolder.isDirectory())
				if (!dataFolder.mkdirs())
				{
					TheoLog.error(Log_Channel.CONTENT, "canoot create directory " + dataFolder.getAbsolutePath());
				}
		}
		else 
		{
			TheoLog.error(Log_Channel.CONTENT_DBCHECK, "Disk not mounted");
		}
		
		if (dataFolder == null || !dataFolder.isDirectory())
		{
			TheoLog.log(Log_Channel.CONTENT, "no external storage !? ");	
			dataFolder = Theo_APP.getContext().getFilesDir();
		}

		if (dataFolder == null || !dataFolder.isDirectory())
		{
			TheoLog.error(Log_Channel.CONTENT,  "no data directory!?");
			TheoLog.log(Log_Channel.CONTENT, "Storage State = " +  Environment.getExternalStorageState());
			if (dataFolder == null)
				TheoLog.log(Log_Channel.CONTENT, "data dir is null ");
			else
				TheoLog.log(Log_Channel.CONTENT, "data dir " + dataFolder.getAbsolutePath() + " is no directiry");
		}

		return dataFolder;
	}


	//gibt das Media-Verzeichnis unterhalb des ExternalStorage Verzeichnis zurück, bei Bedarf wird es erzeugt
	protected static File getMediaFolder() 
	{
		// An unknown resolution falls back to lores, so a folder is always chosen.
		int resolution = Theo.getResolution();
		if(resolution == TheoCore.Resolution.UNKNOWN)
			resolution = TheoCore.Resolution.lores;
		
		File mediaFolder = new File(getDataFolder(),PATH_MEDIA + "/" + mediapath[resolution]);
		if (!mediaFolder.isDirectory())
			mediaFolder.mkdirs();
		return mediaFolder;
	}
	
	protected static File getdeprecatedMediaFolder()
	{
		File mediaFolder = new File(getDataFolder(),DEPRECATED_PATH_MEDIA);
		if (!mediaFolder.isDirectory())
			mediaFolder.mkdirs();
		return mediaFolder;
	}
	
/**
 * löscht ein komplettes Media Verzeichnis
 * im Augenblick der Media Folder der aktuellen Auflösung
 */
	private static void deleteMediaFolder()
	{
		// Deletes the folder of the current resolution, so callers must run it before changing the
		// resolution.
		File file = getMediaFolder();
		File[] mediafolder = file.listFiles();
		for (File mediafile : mediafolder)
		{
			mediafile.delete();
		}
		file.delete();
	}
	
/**
 * löscht das veraltete Media Verzeichnis komplett
 */
	private static void deletedeprecatedMediaFolder()
	{
		// Because the deprecated name is the media root, this deletes files lying directly in it;
		// the root itself goes only if it is then empty.
		File file = getdeprecatedMediaFolder();
		File[] mediafolder = file.listFiles();
		for (File mediafile : mediafolder)
		{
			mediafile.delete();
		}
		file.delete();
	}

	
	public static void init() {

		
		//Wenn DB nicht gesetzt oder veraltet
		if (getDBVersion().length() == 0 ||
			getDBVersion().compareToIgnoreCase(MOFAFIXDATABASE) < 0 )
		{
			TheoLog.log(Log_Channel.DATABASE, "Es wird die Datenbank aus den Assets installiert");
			unzipDBfromAssets();
			installDB();
		}
		
		addHandler(handler);
	
		try
		{
			// The stored name is parsed with valueOf, and a missing key yields UNKNOWN. A stored
			// name that is not a constant throws and is caught below, which also falls back to
			// UNKNOWN.
			allowMobileData=DOWNLOADCONECCTIONTYPE.valueOf(SYSTEM.getSharedPreferences().getString(KEY_DOWNLOADCONNECTION, DOWNLOADCONECCTIONTYPE.UNKNOWN.name()));
		}
		catch (Exception e)
			{TheoLog.warning(Log_Channel.CONTENT_MEDIADOWNLOAD,"kann DOWNLOADCONECCTIONTYPE nicht parsen");
				allowMobileData=DOWNLOADCONECCTIONTYPE.UNKNOWN;
		}
		}

	
	public static Bitmap getStartPicture(String question_nr)
	{
		// The start frame is stored as its own media file named by the question id plus
		// START_SUFFIX.
		return getPicture(question_nr + START_SUFFIX);
	}
	
	public static Bitmap getStopPicture(String question_nr)
	{
		return getPicture(question_nr + STOP_SUFFIX);
	}

	/**
	 * Looks up a file named exactly as the id in the current resolution's media folder and decodes
	 * it through JPEG_Encrypt_InputStream. An Error thrown while decoding is caught separately and
	 * logged with memory info. The result is null when the file is missing or decoding fails.
	 */
	public static Bitmap getPicture(String question_nr)
	{
		Bitmap result=null;

		FileInputStream fis = null;


		try
		{
			File file = new File(getMediaFolder(), question_nr);
			if (file.exists()) {
				fis = new FileInputStream(file);
				InputStream jpeg = new JPEG_Encrypt_InputStream(fis);
				result = BitmapFactory.decodeStream(jpeg);
			}
		} catch (Error e) {
			TheoLog.log(Log_Channel.INIT, SYSTEM.mem_info());
			TheoLog.error(Log_Channel.CONTENT_MEDIA, e.getMessage());
		}
		catch (Exception e)
		{
			TheoLog.exception(e);
		}
		finally
		{
			// Only the file stream is closed; the wrapping stream reads from it and has no
			// separate resource of its own here.
			if (fis != null)
			{
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (result == null)
			TheoLog.error(Log_Channel.CONTENT_MEDIA, "can't get picture for " + question_nr);
		
		return result;
	}

	/**
	 * Keyed by media id, including the start and stop ids derived from a video id;
	 * populateMediaMap fills it and the downloader receives its values.
	 */
	protected static HashMap<String,Media> mediamap = new HashMap<String,Media>(1000);
	/**
	 * Maps a media id to its decrypted temp copy, so each video is decrypted at most once while
	 * that copy still exists.
	 */
	protected static HashMap<String, File> videomap = new HashMap<String, File>(10);
	
	
	public static File getVideo(String question_nr)
	{
		// Decrypts again when no copy is known or the cached temp file has vanished. The result is
		// null if decryption failed.
		File video = videomap.get(question_nr);
		if (video == null || !video.exists())
		{
			decrypt(question_nr);
		}
		video = videomap.get(question_nr);
		if (video != null && video.exists())
		{
			return video;
			
		}
		else
			TheoLog.warning(Log_Channel.CONTENT_MEDIA, "OOPS");
		return null;
	}

	/**
	 * Writes the decrypted bytes of the current-resolution media file to a new temp file in the
	 * download cache. The map entry is set only after the whole copy succeeded; on an IO error the
	 * map stays unchanged.
	 */
	private static void decrypt(String question_nr) {
		
		TheoLog.debug(Log_Channel.CONTENT_MEDIA, "start");
		long start = System.currentTimeMillis();
		try (InputStream jpeg = new JPEG_Encrypt_InputStream(new FileInputStream(new File(getMediaFolder(),question_nr)))) {
			File video;
			// Draws names from the first five characters of a random UUID until one is unused, so
			// an existing temp file is never overwritten.
			do
				{video = new File(getDownloadCache(),UUID.randomUUID().toString().substring(0, 5) + ".tmp");}
			while (video.exists());
			try (OutputStream out = new FileOutputStream(video)) {
				byte[] buffer=new byte[BUFFERSIZE];
				int len;
				while((len=jpeg.read(buffer)) > 0) 
					out.write(buffer, 0, len);
			}
			
			videomap.put(question_nr, video);
		} catch (FileNotFoundException e) {
			TheoLog.exception(e);
		} catch (IOException e) {
			TheoLog.exception(e);
		}
		TheoLog.debug(Log_Channel.CONTENT_MEDIA, "stop duration = " + (System.currentTimeMillis() - start));
		
	}
/*
 * Liefert Verfügbare Bytes im Daten Verzeichnis
 */

	public static long getFreeMem()
	{
		File downloadPath = getDataFolder();
		// Usable space of the data folder in bytes; the log shows it in decimal megabytes.
		long freemem = downloadPath.getUsableSpace();
		TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "freemem = " + freemem / 1000000 + " MB ");
		return freemem;
	}
	
	public static String getDBVersion()
	{
		String name="";
		File data = getDataFolder();
		// Matches names whose upper-cased form starts with DB, so case does not matter.
		String[] dbs = data.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toUpperCase().startsWith(DB_PREFIX);
			}
		});
		// Several databases are only logged here; the selection below still picks one.
		if (dbs.length > 1)
		{
			TheoLog.error(Log_Channel.DATABASE, "Something wrong with DB installation (multiple Databases)");
			for (String db : dbs)
			{
				TheoLog.log(Log_Channel.DATABASE, db);
			}
					
		}
		if (dbs.length > 0)
		{
			// After sorting ascending, the last unmarked name wins. For example, DB_A and DB_B
			// give DB_B. Marked files are deleted as they are met, and an empty folder gives an
			// empty string.
			Arrays.sort(dbs);
			int index = 0;
			for (int i = 0; i < dbs.length; i++)
			{
				
				if (!dbs[i].contains(DB_MARK))
					index = i;
				else {
					TheoLog.warning(Log_Channel.DATABASE, "this database is evil it will be deleted : " +dbs[i]);
					File mark = new File(getDataFolder(),dbs[i]);
					if (mark.delete())
						TheoLog.log(dbs[i] + " wurde gelöscht.");
					else
						TheoLog.log(dbs[i] + " konnte nicht gelöscht werden.");
				}
			}
			
			name = dbs[index];
		}
		return name;
	}

	public static String getNormalizedDBVersion()
	{
		String version = getDBVersion();
		// For example, DB_X.corrupt becomes DB_X.
		if (version.contains(DB_CORRUPT))
		{
			version = normalize_dbname(version);
			TheoLog.warning(Log_Channel.DATABASE, "DB corrupted");
		}
		return version;
	}
	
	/**
	 * Each bundled asset starting with DB is unzipped in turn. unzipDB clears the temp folder
	 * first, so with several assets only the last one unzipped remains for installDB.
	 */
	protected static void unzipDBfromAssets() {
		AssetManager assets = Theo_APP.getContext().getAssets();
		String[] assetslist;
		try {
			assetslist = assets.list(DATABASES);
			for (String fname : assetslist)
			{
				TheoLog.log(Log_Channel.DATABASE, fname);
				if (fname.toUpperCase().startsWith(DB_PREFIX))
					unzipDB(assets.open(DATABASES + "/" + fname),fname);
			}
		} catch (IOException e) {
			TheoLog.debug(Log_Channel.INIT, e.getMessage());
			TheoLog.exception(e);
		}
	}

	/**
	 * Returns the normalized upper-cased name of the last matching asset in listing order, or an
	 * empty string if none match or listing fails.
	 */
	protected static String getAssetDBVersion()
	{
		AssetManager assets = Theo_APP.getContext().getAssets();
		String dbversion = "";
		String[] assetslist;
		try {
			assetslist = assets.list(DATABASES);
			TheoLog.debug(Log_Channel.DATABASE,"Databases in Assets= " +  assetslist.length);
			for (String fname : assetslist)
			{
				if (fname.toUpperCase().startsWith(DB_PREFIX))
					dbversion = normalize_dbname(fname.toUpperCase());
			}
		} catch (IOException e) {
			TheoLog.debug(Log_Channel.INIT, e.getMessage());
			TheoLog.exception(e);
		}
		

		TheoLog.log(Log_Channel.DATABASE, dbversion);
		
		return dbversion;
	}

	protected static boolean unzipDB(InputStream fin,String fname) {
		TheoLog.debug(Log_Channel.INIT, fname);
		boolean result = false;
		

		try
		{
			// Old unzipped databases are removed first, so installDB later finds only the new file
			// as its first entry.
			File[] tempFiles=getTempDBFolder().listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filname) {
					
					return filname.toUpperCase().startsWith(DB_PREFIX);
				}
			});
			if (tempFiles != null) {
				for (File tempFile : tempFiles) {
					if (!tempFile.delete())
						TheoLog.error(Log_Channel.INIT, "cannot delete old DB : " + tempFile.getName());
				}
				
			}
			
			// The target name is upper-cased and cut at the first dot, so db_x.zip becomes DB_X.
			File tmpdb = new File(getTempDBFolder(),normalize_dbname(fname.toUpperCase())); 
			try (BufferedInputStream bis =new BufferedInputStream(fin);
					BufferedOutputStream dbout=new BufferedOutputStream(new FileOutputStream(tmpdb))) {
				ZipInputStream zin = new  ZipInputStream(bis);

				// Only the first zip entry is copied; any further entries are ignored.
				zin.getNextEntry();

				byte[] buffer=new byte[16384];
				int len;
				while((len=zin.read(buffer)) != -1) 
					dbout.write(buffer, 0, len);
			}
			// Reached only when the copy finished without an IOException. Closing the buffered
			// input also closes the given asset stream.
			result = true;
		} catch (IOException e) {
			TheoLog.exception(e);
		}
			

		return result;
	}


	protected static String normalize_dbname(String fname) {

		// The split is on a literal dot. DB_1.corrupt.ZIP yields DB_1, while a name made only of
		// dots splits to nothing and is returned unchanged.
		String [] base = fname.split("\\.");

		if (base.length > 0)
			return base[0];
		else
			return fname;
	}

	public static File getDBPath()
	{
		// If no database is installed, getDBVersion returns an empty name and this resolves to the
		// data folder itself.
		return new File(getDataFolder(),getDBVersion());
	}

	/**
	 * installiert die DB indem sie von TEMPDB im Dataverzeichnis verschoben wird
	 */
	public static boolean installDB() {

		boolean result = false;
		
		File[] copydb = getTempDBFolder().listFiles();
		// Only the first temp file is installed. SYSTEM.mayInstallDatabse and
		// TheoSQLITE.prepareForInstall must both agree, or nothing changes and false is returned.
		if (copydb != null && copydb.length > 0 && SYSTEM.mayInstallDatabse(copydb[0].getName())) {
			if (TheoSQLITE.prepareForInstall())
			{
				TheoLog.debug(Log_Channel.DATABASE, "files to install = " + copydb.length);
				//alte Datenbanken löschen
				File[] olddbs = getDataFolder().listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						return filename.toUpperCase().startsWith(DB_PREFIX);
					}
				});

				// All DB files in the data folder are deleted before the move, so exactly one
				// database name remains afterwards.
				if (olddbs != null)
					for (File oldfile : olddbs)
					{
						if (!oldfile.delete())
							TheoLog.error(Log_Channel.INIT, "cannot delete old DB : " + oldfile.getName());
					}

				File data_file = new File(getDataFolder(),copydb[0].getName()); 
				if (!copydb[0].renameTo(data_file))
				{
					TheoLog.error(Log_Channel.INIT,"can not install : " + data_file.getName()); 
				}

				TheoLog.log(Log_Channel.DATABASE, "install DB : " + copydb[0].getName());
				// Polls up to 20 times at 100 ms intervals, about two seconds, for the moved file
				// to appear. Afterwards a still missing file raises a RuntimeException.
				int attampt = 0;
				while (!data_file.exists() && attampt < 20)
				{
					attampt++;
					TheoLog.log(Log_Channel.DATABASE, "DB install :" + attampt);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (!data_file.exists())
				{
					TheoLog.error(Log_Channel.INIT, "Kann Datenbank nicht installieren");
					throw new RuntimeException("Kann Datenbank nicht installieren");
				}
				
				// The content selection is reset to 0 and persisted, because it may refer to
				// content of the replaced database.
				Theo.setContentSelection(0);
				Persistenz.write_theo();

				result = true;
			}
		}
		return result;
	}




	/**
	 * startet den Download aller Medien der Mediamap
	 */
	public static void startMediaDownLoad()
	{
		// The downloader receives a new list of the current values rather than the live map view.
		MediaDownloader.downloadmedia(new ArrayList<Media>(mediamap.values()));		
	}

	/**
	 * priorisiert die Medien, die für die Fragen eines QuestionSets benötigt werden,
	 * und startet bei Bedarf den Download
	 * 
	 * @param set
	 */
	public static void provideMedia(QuestionSet set)
	{
		long start = System.currentTimeMillis();

		int size= set.size();
		boolean mediarequired = false;
		for (int i = 0;i < size;i++)
		{
			Question q = set.get(i);

			//Pictures
			if (q.getPictureID() != null)
			{
				for (String id : q.getVarPictures())
				{	
					Media media = mediamap.get(id);
					// The non-short-circuit or makes every media entry get its priority even after
					// one has already required a download.
					mediarequired |= setMediaPrio(size, i, media) ;
				}
			}

			//Videos
			if (q.getVideoID() != null)
			{
				for (String id : q.getVarVideos())
				{
					Media media = mediamap.get(id);
					mediarequired |= setMediaPrio(size, i, media) ;

					// Each video also needs its start and stop frames, which are stored as
					// separate media entries.
					media =  mediamap.get(id+START_SUFFIX);
					mediarequired |= setMediaPrio(size, i, media);

					media =  mediamap.get(id+STOP_SUFFIX);
					mediarequired |= setMediaPrio(size, i, media);
				}
			}

		}
		if (mediarequired)
			startMediaDownLoad();

		TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "duration =" + (System.currentTimeMillis() - start) + " ms");
	}


	/** setzt die Priorität des Mediums
	 * 
	 * @return true, wenn das Medium noch nicht auf dem Gerät ist
	 */
	private static boolean setMediaPrio(int size, int i,  Media media) {
		if (media != null && !media.isOnDevice())
		{
			// Earlier questions get higher priority: with 10 questions, index 0 gets 12 and index
			// 9 gets 3. A media entry shared by several questions keeps the value from the last
			// question visited.
			media.setPrio(size + 2 - i);
			return true;
		}
		return false;
	}

	/**
	 * prüft, ob für eine einzelne Frage die Medien vorliegen
	 */
	public static boolean isMediaReady(Question question)
	{
		// Empty picture or video ids are skipped, so a question without media is ready. A missing
		// map entry counts as not ready.
		boolean result = true;

		//Pictures
		if (question.getPictureID() != null && question.getPictureID().length() > 0)
		{
			for (String id : question.getVarPictures())
				result &= isMediaonDevice(id);
		}

		//Videos
		if (question.getVideoID() != null && question.getVideoID().length() > 0)
		{
			for (String id :question.getVarVideos())
					result &=  isMediaonDevice(id) & isMediaonDevice(id+START_SUFFIX) & isMediaonDevice(id+STOP_SUFFIX);
		}

		return result;
	}


	/**
	 * prüft, ob das benötigte Media auf dem Medium vorhanden ist
	 */
	private static boolean isMediaonDevice(String id) {
		boolean result;
		Media media = mediamap.get(id);
		if (media != null)
			result = media.isOnDevice();
		else
		{
			TheoLog.error(Log_Channel.CONTENT_MEDIA, "Missing Mediamap Entry for " + id);
			result = false;
		}
		return result;
	}


	protected static  String getTempDBVersion()
	{
		String name = "";
		// Besides returning the name, this deletes every DB file in the data folder whenever the
		// temp folder is not empty. The name returned is that of the last temp file in listing
		// order.
		File[] copydb = getTempDBFolder().listFiles();
		TheoLog.debug(Log_Channel.INIT, ""+ copydb.length);
		if (copydb.length > 0)
		{
			//alte Datenbanken löschen
			File[] olddbs=getDataFolder().listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toUpperCase().startsWith(DB_PREFIX);
				}
			});
			for (File oldfile :olddbs)
				oldfile.delete();
			
			for (File copyfile : copydb)
			{
				name=copyfile.getName();
			}
		}
		
		return name;
	}


	
	/**
	 * erzeugt aus dem Fragenkatalog eine Map mit den
	 * zugehörigen Dateinamen der Medien. für jedes Media
	 * wird in der Map ein Media Objekt angelegt (oder verwendet) und 
	 * als markrequired() markiert.
	 * 
	 * Danach werden die nicht mehr benötigten Medien aus der Map entfernt (Mark und Sweep)
	 */
	public static synchronized void populateMediaMap() {
		long start = System.currentTimeMillis();

		// Mark phase: every entry is flagged first, and touchmedia re-marks the entries the
		// catalog still needs.
		for (Media media :mediamap.values())
			media.markforremove();
		TheoLog.log(Log_Channel.CONTENT_MEDIACHECK, "markforremove = " + (System.currentTimeMillis() - start)+ " ms"); 

		// The database lock is held for the query and the whole cursor walk, and is released only
		// after the cursor is closed.
		TheoSQLITE.lock();
		Cursor c= TheoSQLITE.runSelect("SELECT KatalogNr,BildNr,FilmNr,lores,hires FROM FSKatalog WHERE Sprache='DEU' AND (FilmNr IS NOT NULL or BildNr IS NOT NULL)");
		TheoLog.debug(Log_Channel.CONTENT_MEDIACHECK, "rawQuery = " + (System.currentTimeMillis() - start)+ " ms"); 

		while (c.moveToNext()) {

			// Only catalog numbers present in Theo.Index contribute media.
			if (Theo.Index.get(c.getString(0)) != null)
			{
				long lores = c.getLong(3);
				long hires = c.getLong(4);
				if (!c.isNull(1)) {
					touchmedia(c.getString(1),MediaType.PICTURE,lores,hires);
				}

				if (!c.isNull(2)) {
					String mediaID=c.getString(2);

					// The row's sizes are split between the video and its two frames: the video
					// gets 40/42 and each frame gets 1/42. With lores 4200, the video gets 4000
					// and each frame gets 100. With integer division, other values may sum to a
					// few bytes less than the row.
					touchmedia(mediaID,MediaType.VIDEO,lores*40/42,40*hires/42);
					touchmedia(mediaID+START_SUFFIX,MediaType.STARTPICTURE,lores/42,hires/42);
					touchmedia(mediaID+STOP_SUFFIX,MediaType.STOPPICTURE,lores/42,hires/42);
				}
			}
		}
		c.close();
		TheoSQLITE.unlock();
		TheoLog.debug(Log_Channel.CONTENT_MEDIACHECK, "populate = " + (System.currentTimeMillis() - start)+ " ms"); 

		/*
		 * alle nicht mehr benötigten Medien entfernen
		 */
		List<Media> remove = new ArrayList<Media>();
		// Unneeded entries are collected first and removed afterwards, because removing while
		// iterating the map's values would fail.
		for (Media media: mediamap.values())
			if (!media.isStillneeded())
				remove.add(media);
		for (Media media: remove)
			mediamap.remove(media.getId());
		
		TheoLog.log(Log_Channel.CONTENT_MEDIACHECK, "duration = " + (System.currentTimeMillis() - start)+ " ms"); 
		TheoLog.log(Log_Channel.CONTENT_MEDIACHECK, "#Medien = " + mediamap.size()); 

		// A download of the whole map is started after every rebuild.
		startMediaDownLoad();
	}

	private static void touchmedia(String mediaID,MediaType mt,long lores,long hires) {
		// A new entry takes the given type and sizes. An existing entry is only re-marked, so its
		// stored sizes and type stay as they were.
		Media cachemedia =  mediamap.get(mediaID);
		if (cachemedia == null) {
			cachemedia = new Media(mediaID,mt,lores,hires);
			mediamap.put(mediaID, cachemedia);
		}
		else
			cachemedia.markrequired();	
	}


	protected static boolean storage_ready() {
		boolean result = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		

		if (result)
		{
			// getMediaFolder builds a new File and cannot return null, so the result equals the
			// mounted check; the call still creates the folder as a side effect.
			result = getMediaFolder() != null;
		}
		
		return result;
	}


	public static long assumedDownloadSpaces()
	{
		// Uses only the default license class and returns the bytes needed at the resolution
		// getDefaultResolution would choose.
		long[] spaces = requiredDownloadSpaces(LicenseClass.getdefault(), null);
		return spaces[getDefaultResolution()];
	}

	public static int getDefaultResolution()
	{
		long[] spaces = requiredDownloadSpaces(LicenseClass.getdefault(), null);
		double hiresspace = spaces[1];
		long freemem = getFreeMem();
		// hiresspace holds the hires bytes needed, not free space. Needing 950 MB with 1000 MB free
		// gives 0.95, so lores (0) is chosen; needing 900 MB gives exactly 0.9 and hires (1). With
		// no free space the double division yields Infinity and picks lores.
		return hiresspace/freemem > RESOLUTION_THRESHOLD ? TheoCore.Resolution.lores : TheoCore.Resolution.hires;

	}


	public static long[] requiredDownloadSpaces()
	{
		long[] result = new long[2];
		// Sums over the current map; index 0 is lores and index 1 is hires.
		for (Media media: mediamap.values())
		{
			result[0] += media.getsize(TheoCore.Resolution.lores);
			result[1] += media.getsize(TheoCore.Resolution.hires);
		}

		return result;
	}


	public static long[] requiredDownloadSpaces(LicenseClass primary,LicenseClass secondary)
	{
		long start = System.currentTimeMillis();

		ArrayList<LicenseClass> scopus = new ArrayList<LicenseClass>();
		if (primary != null)
			scopus.addAll(Theo.addGrundstoff(primary));
		if (secondary != null && !secondary.equals(LicenseClass.EMPTY))
			scopus.addAll(Theo.addGrundstoff(secondary));

		StringBuilder klassen= new StringBuilder();
		for (LicenseClass lc :scopus)
		{
			// Each class adds a LIKE test that requires its abbreviation to appear between commas
			// in FSKlassen.
			klassen.append("or FSKlassen like '%,").append(lc.getAbrevation()).append(",%'");
		}

		long[] result = new long[2];
		String sql = 
				"SELECT sum(lores) AS lores_sum,sum(hires) AS hires_sum "+
				"From FSKatalog "+
				"Where Sprache = 'DEU' and ( 0 " + klassen.toString() + ") "+
				"AND (FilmNr IS NOT NULL or BildNr IS NOT NULL)";

		TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "sqlstatement = " + sql);

		TheoSQLITE.lock();
		Cursor c= TheoSQLITE.runSelect(sql);
		while (c.moveToNext()) {

			result[0] += TheoSQLITE.getInt(c, "lores_sum");
			result[1] += TheoSQLITE.getInt(c, "hires_sum");

		}
		c.close();
		TheoSQLITE.unlock();
		TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "rawQuery = " + (System.currentTimeMillis() - start) + " ms"); 

		return result;
	}

	public static enum DOWNLOADCONECCTIONTYPE{WLAN,MOBILE,UNKNOWN};

	/**
	 * Loaded from preferences in init, so it is null until init has run.
	 */
	private static DOWNLOADCONECCTIONTYPE allowMobileData;
	
	/**
	 * Returns the percentage of bytes already on the device at the current resolution: 250 of 1000
	 * gives 25. The product is formed before dividing, so precision is kept. An empty map or zero
	 * total gives -1.
	 */
	public static long getDownLoadRatio()
	{
		long total = 0;
		long result = 0;
		for(Media media:mediamap.values())
		{
			total += media.getsize(Theo.getResolution());
			if (media.isOnDevice())
			{
					result += media.getsize(Theo.getResolution());
			}
		}
		TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "result = " + result);
		TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, "total = " + total);
		if (total > 0)
			result = result * 100 / total;
		else result = -1;
		
		if (result < 0 )
		{
			TheoLog.error(Log_Channel.CONTENT_MEDIADOWNLOAD, "result =" + result);
			TheoLog.error(Log_Channel.CONTENT_MEDIADOWNLOAD, "total =" + total);
		}
		return result;
	}
	

	public static boolean isMediaDownloadRunning() {
		return MediaDownloader.isRunning();
	}
	
	public static boolean isMediaChecked() {
		return MediaDownloader.isMediaChecked();
	}
	
	/**
	 * Registered by init; it only logs the media state and the overall ratio for progress messages
	 * that carry a Media object.
	 */
	private static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case ContentManager.MESSAGES.ON_DOWNLOAD_PROGRESS:
					if (msg.obj!=null)
					{
						if (msg.obj instanceof Media)
						{
							Media media= (Media)msg.obj;
							TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, media+" =>"+media.getDownloadState());
							TheoLog.debug(Log_Channel.CONTENT_MEDIADOWNLOAD, ContentManager.getDownLoadRatio()+"%");
						}
					}
					break;
				default: break;
			}
		}
	};

	public static DOWNLOADCONECCTIONTYPE allowMobileData() {
		return allowMobileData;
	}

	public static void setAllowMobileData(DOWNLOADCONECCTIONTYPE allowMobileData) {
		ContentManager.allowMobileData = allowMobileData;
		// commit writes the preference synchronously, so the choice is stored before this returns.
		SYSTEM.getSharedPreferences().edit().putString(KEY_DOWNLOADCONNECTION, ContentManager.allowMobileData.name()).commit();
	}
}
