package com.evtatec.atk.rmc.core;

import android.content.Context;

import com.evtatec.atk.rmc.model.FilesTxtParser;
import com.evtatec.atk.rmc.model.LocalConfig;
import com.evtatec.atk.rmc.model.ResFileInfo;
import com.evtatec.atk.rmc.model.Resource;
import com.evtatec.atk.rmc.model.ResourcesTxtParser;
import com.evtatec.atk.rmc.util.Utils;
import com.evtatec.atk.rmc.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Collects what is already installed from the download location and, when enabled, the preload
 * path. mLanguageMap keeps the first complete copy found for each language. mLibMap ends up
 * holding only the most recent version that has a complete lib folder.
 */
public class FileSystemHelper {
	private final static String TAG = FileSystemHelper.class.getSimpleName ();
	final private static boolean DBG = false;
	
	private final Context mContext;
	private final HashMap<Version, String> mLibMap;
	private final HashMap<String, Resource> mLanguageMap;
	
	public FileSystemHelper (Context context)
	{
		mContext = context;
		mLibMap = new  HashMap<Version, String> ();
		mLanguageMap = new HashMap<String, Resource> ();

		// The download location comes before the preload path, and versions come newest first
		// within each path. Languages are never overwritten, so a download beats a preload and a
		// newer version beats an older one.
		final List<String> searchPaths = getSearchPaths (mContext);
		if (searchPaths.size() > 0) {
			fillLanguageMap (searchPaths);
			fillLibMap (searchPaths);
		}
		
		// The preloaded resources.txt sits directly in the preload path. Languages found here are
		// added only if no earlier scan found them.
		if (LocalConfig.sUsePreloadPath) {
			fillPreLoadedVersion ();
		}
		
		// This must run after every fillLibMap call, or older libs found later would remain.
		keepOnlyMostRecentLibVersion ();
	}

	private void keepOnlyMostRecentLibVersion ()
	{
		List<Version> versions = new ArrayList<Version> ();
		versions.addAll (mLibMap.keySet ());
		
		// Zero or one version is left as is. For example, with 1.0, 2.0 and 3.0, the sort makes
		// 3.0 last, and 1.0 and 2.0 are dropped.
		if (versions.size() > 1) {
			// let's keep only the more recent one by default
			Collections.sort (versions);
			
			// keep more recent one only:
			versions.remove (versions.size() - 1);
			
			for (Version version : versions) {
				mLibMap.remove (version);
			}
		}
	}
	private void fillPreLoadedVersion () {
		String preloadedPath = LocalConfig.getPreloadPath ();
		if (preloadedPath != null) {
			
			File preloadedDir = new File (preloadedPath);
			if (preloadedDir.exists ()) {
				String fileName = preloadedPath + File.separator + "resources.txt";
				ResourcesTxtParser resourcesTxtParser = new ResourcesTxtParser (fileName);
				
				File searchPath = new File (preloadedPath);
				Version version = resourcesTxtParser.getVersion ();
				String baseDir = searchPath + File.separator;
				fillLanguageMap (fileName, searchPath, version, baseDir);
				fillLibMap (version, baseDir);

			}
		}
	}
	
	private static List<String> getSearchPaths (Context ctx)
	{
		List<String> searchPaths = new ArrayList<String> ();
		
		// download location is always explicitly searched for:
		String path = Utils.computePath (LocalConfig.getLocalPath (ctx));
		File dir = new File (path);
		if (dir.exists ()) {
			searchPaths.add (path);
		}
		if (LocalConfig.sUsePreloadPath) {
			String preloadPath = Utils.computePath (LocalConfig.getPreloadPath ());
			File preloadDir = new File (preloadPath);
			if (preloadDir.exists ()) {
				searchPaths.add (preloadPath);
			}
		}
		
		return searchPaths;
	}

	/**
	 * Look for resources.txt file in 'searchPath'.
	 * If the file exists, parse the file and retrieve the version.
	 * If the file does not exist, collect the versions named by the sub folders, most recent first.
	 * @param searchPath
	 * @return versions
	 */

	private static List<Version>  filterAndSortVersionFolders (File searchPath)
	{
		// list() returns null when searchPath is not a readable directory, and the result is then
		// an empty list.
		String[] children = searchPath.list ();
		boolean resourcesTxtInSearchPath = false;
		if (children != null) {
			for (String str : children) {
				if (str.equals("resources.txt")) resourcesTxtInSearchPath = true;
			}
		}
		// A resources.txt directly inside searchPath means a flat layout. The single version is
		// read from that file and subfolders are ignored. If the file cannot be opened, the list
		// stays empty.
		if (resourcesTxtInSearchPath) {
			FileInputStream in = null;
			ArrayList<Version> versions = new ArrayList<Version>();
		    try {
				in = new FileInputStream(searchPath.getAbsolutePath () + "/resources.txt");
				ResourcesTxtParser res = new ResourcesTxtParser (in);
				versions.add(res.getVersion());
			} catch (FileNotFoundException e) {
	            // Ignore
			}  finally {
					try {
						if(in != null) {
							in.close();
						}
					} catch(IOException e) {
	                     // Ignore
					}
				}
			return versions;
			
		} else {
			ArrayList<Version> versions = new ArrayList<Version>();		
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					File file = new File (searchPath + File.separator + children[i]);
					if (file.isDirectory ()) {
						// Any subdirectory name is taken as a version here.
						Version ver = new Version (children[i]);
						versions.add (ver);
					}
				}
		
				Collections.sort (versions);
				Collections.reverse (versions);
			}
			return versions;
		}	
	}
	
	/**
	 * adds lib result or nothing
	 * @param baseDir
	 */
	private void fillLibMap (Version version, String baseDir)
	{
		String libPath = baseDir + "lib";
		File dir = new File (libPath);
		if (dir.exists ()) // lib is ready
		{	
			File checked = new File (dir.getAbsoluteFile () + File.separator + "checked");
			if (checked.exists()) {
				int entryCount = dir.list().length;
				// More than two entries are required, the "checked" marker included. Otherwise the
				// marker is removed so this lib is not counted as ready again.
				if (entryCount > 2) { // the 'checked' file and other files must be present
					mLibMap.put (version, libPath);
				} else {
					checked.delete ();
				}	
			}		
		}
	}

	private void fillLibMap (List<String> searchPaths)
	{
		for (String path : searchPaths) {
			final File dir = new File (path);
			final List<Version> pathVersionList = filterAndSortVersionFolders (dir);
			
			for (Version version : pathVersionList) {
				final String baseDir = dir + File.separator + version + File.separator;
				fillLibMap (version, baseDir);	
			}
		}
	}
	
	
	/**	For all languages listed in fileName, search in baseDir the language folder containing 'checked' file.
	 * If it is found, add the resource to the language map.
	 * @param fileName - resources.txt file listing the languages
	 * @param baseDir - folder containing the language folders
	 */
	private void fillLanguageMap (String fileName, File searchPath, Version version, String baseDir) 
	{
		ResourcesTxtParser resTxt = new ResourcesTxtParser (fileName);
		final Set<String> langs = resTxt.getLangs ();
		File dir = new File (baseDir);
		String[] listFile = dir.list ();
		if (listFile != null) {
			for (String lang : listFile) {
				// Only folders whose names resources.txt lists are considered.
				if(langs.contains(lang)){
					String langPath = baseDir + lang;
					File dirLang = new File (langPath);
					if (dirLang.exists()) { 
						File checked = new File (langPath+File.separator+"checked");
						if (checked.exists()) {
							// A marked folder with two or fewer entries is deleted completely, not
							// just unmarked.
							if (dirLang.list().length > 2) {
								// The first version found wins; later, older ones are skipped.
								if (!mLanguageMap.containsKey(lang)) {
									Resource resource = new Resource (lang, resTxt.getMd5 (lang), langPath, version);
									mLanguageMap.put (lang, resource);
								}
							}
							else {
								Utils.deleteDir (dirLang);
							}
						}
					}
				}
			}
		}
	}

	private void fillLanguageMap (List<String> searchPaths) {
		for (String path : searchPaths) {
			final File dir = new File (path);
			final List<Version> pathVersionList = filterAndSortVersionFolders (dir);
			
			for (Version version : pathVersionList) {
				final String fileName = dir + File.separator + version + File.separator + "resources.txt";
				final String baseDir = dir + File.separator + version + File.separator;
				fillLanguageMap (fileName, dir, version, baseDir);
				
			}
		}
	}
	
	///// Utility methods
	
	/**
	 * @return languages
	 */
	public Set<String> getLangs () {
		// This is the map's live key view, so removing from it removes the language from the map.
		return mLanguageMap.keySet ();
	}
	
	/**
	 * @return path
	 */
	public String getPath (String lang)
	{
		Resource r = mLanguageMap.get (lang);
		return r == null ? null : r.getFolder ();
	}
	
	/**
	 * @return version
	 */
	public Version getVersion (String lang)
	{
		Resource r = mLanguageMap.get (lang); 
		return r == null ? null : r.getVersion (); 
	}
	
	/**
	 * @return fileInfo
	 */
	public HashMap<String, ResFileInfo> getResFileInfos (String lang) {
		final HashMap<String, ResFileInfo> fileInfos;
		
		final Resource resource = mLanguageMap.get (lang);
		if (resource == null) {
			// An unknown language gives null. A known language whose files.txt fails to parse
			// gives an empty map.
			fileInfos = null;
		} else {
			fileInfos = new HashMap<String, ResFileInfo> ();	
			
			final String dir = resource.getFolder ();
			final FilesTxtParser parser = new FilesTxtParser (dir + File.separator + "files.txt");
			if (!parser.hasFailed ()) {
				final Set<String> names = parser.getNames ();
				for (String name : names) {
					fileInfos.put (name, new ResFileInfo (name, parser.getMd5 (name), parser.getSize (name)));
				}
			}
		}
		
		return fileInfos;
	}
	
	/**
	 * @return Md5 code
	 */
	public String getMd5 (String lang)
	{
		Resource r = mLanguageMap.get (lang);		
		return r == null ? null : r.getMd5 (); 
	}
	
	/**
	 * @return mLibMap
	 */
	public HashMap<Version, String> getLibs ()
	{
		// This returns the internal map itself, so changes made by the caller affect this helper.
		return mLibMap;
	}
	
	/**
	 * Returns the languages under download and the version they are downloaded for.
	 * That is, if the languages folder exists but does not contain the "checked" file,
	 * we consider that it means that it is currently under download.
	 * @return
	 */
	public static HashMap<String, Version> getDownloadingLanguages(Context context) {
		// Any language folder without "checked" counts as downloading. If the same language
		// appears under several versions, whichever listFiles returns last wins.
		HashMap<String, Version> downloadingMap = new HashMap<String, Version>();
		
		File localPathDir = new File(LocalConfig.getLocalPath(context));
		
		File[] versionDirs = localPathDir.listFiles();
		if (versionDirs != null) {
			for (File versionDir : versionDirs) {
				if (versionDir.isDirectory()) {
					File[] langDirs = versionDir.listFiles();
					Version version = new Version(versionDir.getName());
					if (langDirs != null) {
						for (File langDir : langDirs) {
							if (langDir.isDirectory()) {
								File checkedFile = new File(langDir.getPath() + File.separator + "checked");
								if (!checkedFile.exists()) {
									String lang = langDir.getName();
									downloadingMap.put(lang, version);
								}
							}
						}
					}
				}
			}
		}

		// Leftover temp download files are removed only when nothing is downloading.
		// Nothing is cleaned when external storage is unavailable.
		File externalFilesDir = context.getExternalFilesDir(null);
		if (downloadingMap.entrySet().size() == 0 && externalFilesDir != null) {
			String directoryPath = externalFilesDir.getAbsolutePath() + "/DownloadTemp";
			cleanDownloadFiles(directoryPath);
		}
		
		return downloadingMap;
	}
	
	/**
	 * Removes the language directory for any language that would be in a FAILED state.
	 * That is, any language that lacks the "checked" file in its directory.
	 * 
	 * @param context
	 */
	public static void cleanFailedLangs(Context context) {
		// This uses the same test as getDownloadingLanguages, so it also deletes the folders of
		// downloads still in progress.
		File localPathDir = new File(LocalConfig.getLocalPath(context));
		
		File[] versionDirs = localPathDir.listFiles();
		if (versionDirs != null) {
			for (File versionDir : versionDirs) {
				if (versionDir.isDirectory()) {
					File[] langDirs = versionDir.listFiles();
					if (langDirs != null) {
						for (File langDir : langDirs) {
							if (langDir.isDirectory()) {
								File checkedFile = new File(langDir.getPath() + File.separator + "checked");
								if (!checkedFile.exists()) {
									Utils.deleteDir(langDir);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes any tempoVoFiles in the directory indicated by the path.
	 * 
	 * @param path
	 */
	public static void cleanDownloadFiles(String path) {
		// A null path or a missing directory does nothing. Only names starting with "tempoVoFiles"
		// are deleted.
		if (path != null) {
			File downloadTempDir = new File(path);
			String[] files = downloadTempDir.list();
			
			if (files != null) {
				for (String file : files) {
					if (file.startsWith(LocalConfig.VO_PREFIX)) {
						File f = new File(downloadTempDir.getAbsolutePath() + "/" + file );
						if (f.exists()) {
							f.delete();
						}
					}
				}
			}
		}

	}
	
	/**
	 * Returns the filename of the resources.txt file from the latest version to be found, searching in all possible locations.
	 * Used for obtaining the version when we have a single filename.
	 * @param context
	 * @return resources.txt filename
	 */
	public static String getLatestResourcesTxtFileName(Context context) {
		// Returns null when no search path yields a version.
		List<String> searchPaths = getSearchPaths(context);
		Version latestVersion = null;
		String latestResourcesTxt = null;
		
		for (String path : searchPaths) {
			final File dir = new File (path);
			final List<Version> pathVersionList = filterAndSortVersionFolders(dir);
			if (!pathVersionList.isEmpty()) {
				// pathVersionList's first element is the latest version in this search path
				final Version version = pathVersionList.get(0);
				// Only a strictly newer version replaces the current one, so on a tie the download
				// location wins over the preload path.
				if ((latestVersion == null) || (latestVersion.compareTo (version) < 0)) {
					latestVersion = version;
					latestResourcesTxt = dir + File.separator + version + File.separator + "resources.txt";
					//If resources.txt is not in a subfolder.
					File f = new File (latestResourcesTxt);
					// In the flat layout, the resources.txt file sits directly in the search path.
					if (!f.exists()) {
						String preLoadResourcesTxt = dir + File.separator + "resources.txt";
						File fPre = new File (preLoadResourcesTxt);
						if (fPre.exists()) {
							latestResourcesTxt = preLoadResourcesTxt;
						}
					}
				}
			}
		}
		return latestResourcesTxt;
	}
	
	public static String getPreLoadedResourcesTxtFileName(Context context) {
		String preloadedPath = LocalConfig.getPreloadPath ();
		if (preloadedPath != null) {
			File preloadedDir = new File (preloadedPath);
			if (preloadedDir.exists ()) {
				return preloadedPath + File.separator + "resources.txt";
			}
		}
		return null;
	}
	
	public static String getVersionDir(Context context, Version version) {
		// No separator is inserted, so the local path must already end with one.
		return LocalConfig.getLocalPath (context) + version;
	}
	
	public static String getResourcesTxtFileName(Context context, Version version) {
		return LocalConfig.getLocalPath (context) + version + File.separator + "resources.txt";
	}
	
	public static String getFilesTxtFileName(String versionDir, String lang) {
		return versionDir + File.separator + lang + File.separator + "files.txt";
	}

	public static boolean isPreloadedPath (String pathName)
	{
		String preloadedPath = LocalConfig.getPreloadPath ();
		// This is a plain prefix test, and pathName must not be null.
		return ((preloadedPath != null) && pathName.startsWith (preloadedPath)); 
	}
}
