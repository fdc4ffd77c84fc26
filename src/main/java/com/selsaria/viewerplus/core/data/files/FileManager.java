/*
 * Works out where the viewer keeps catalogs, issue content, user data and banners on disk, creates
 * those folders when they are needed, and moves existing content when the configured locations
 * change. Each location is a template string. It holds one of five root tokens, plus format
 * placeholders for an issue id and, for rasters, a density. The constructor sets the token values
 * from the Android context, then initDirectories resolves the templates last stored in shared
 * preferences into working paths. checkForUpdates compares the configured templates with the
 * stored ones, and update moves each issue's folders and the shared folders to the configured
 * templates, stores them and refreshes the working paths. The remaining methods build page,
 * article, flag and database file paths inside those folders, mark issue state with empty flag
 * files, delete an issue's files and annotations, and unpack zip archives.
 */
package com.selsaria.viewerplus.core.data.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.VPConfigurationElement;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.DeviceType;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.interfaces.IIssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPFileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.crypto.CipherInputStream;

/**
 * Working paths live in instance fields. update refreshes only the instance it runs on, so another
 * FileManager built earlier keeps the paths it resolved at construction.
 */
public class FileManager implements IFileManager {

    /**
     * Name of the per-issue subfolder returned by getDigitestReportDir, created under the issue
     * folder.
     */
    private static final String DIGITESTS_FOLDER_NAME = "digitests";

    private static final String SCREENCAPTURES_FOLDER_NAME = "screencaptures";

    private static final String VOCALNOTES_FOLDER_NAME = "vocalnotes";

    private static final String EXTRAS_FOLDER_NAME = "extras";

    /**
     * Notebooks live under the base files folder, not under any issue folder, so they survive
     * deleteIssue.
     */
    private static final String NOTEBOOKS_FOLDER_NAME = "notebooks";
    /**
     * Under this folder each user gets a subfolder named by the user id that getUserPhotoDir
     * reads.
     */
    private static final String USER_PHOTO_FOLDER_NAME = "userPhotos";

    /**
     * Hidden subfolder placed under <cache>/<issueId> by getIssuePdfTempDir, independent of the
     * configured pdf template.
     */
    private static final String PDF_TEMP_FOLDER_NAME = ".tmp";

    /**
     * The catalog and external catalog names get an app id prefix, so several apps can share one
     * databases folder, e.g. appId abc gives abc_catalog.sqlite.
     */
    private static final String CATALOG_DATABASE_NAME = "catalog.sqlite";

    private static final String EXTERNAL_CATALOG_DATABASE_NAME = "ext_catalog.json";

    /**
     * The application, notebook, staging area and tags database names get a user id prefix only
     * when user space is enabled and a non-empty user id is known.
     */
    private static final String APPLICATION_DESCRIPTOR_DATABASE_NAME = "application.sqlite";

    private static final String NOTEBOOK_DESCRIPTOR_DATABASE_NAME = "notebook.sqlite";

    private static final String STAGING_AREA_DESCRIPTOR_DATABASE_NAME = "staging_area.sqlite";

    private static final String TAGS_DESCRIPTOR_DATABASE_NAME = "tags.sqlite";

    /**
     * Empty marker file in the issue folder. Only its presence matters, and isIssueDownloaded
     * checks nothing else about the content.
     */
    private static final String DOWNLOADED_FLAG_FILE_NAME = ".check";

    /**
     * Marker file for a downloaded preview, set, cleared and tested the same way as the downloaded
     * flag.
     */
    private static final String PREVIEW_DOWNLOADED_FLAG_FILE_NAME = ".prw";

    /**
     * Marker file that isIssueReadable tests. deleteIssue clears it along with the other two
     * flags.
     */
    private static final String CANREAD_FLAG_FILE_NAME = ".readable";

    /**
     * Page number padded to three digits followed by an extension, used when the configuration has
     * no pdfFormat value, e.g. page 7 with .pdf gives 007.pdf.
     */
    private static final String DEFAULT_PDF_STRING_FORMAT = "%03d%s";

    /**
     * Same padding for raster names, e.g. page 12 with .jpg gives 012.jpg.
     */
    private static final String DEFAULT_RASTER_STRING_FORMAT = "%03d%s";

    /**
     * Article id padded to three digits with no extension, e.g. article 5 gives 005.
     */
    private static final String DEFAULT_ARTICLE_STRING_FORMAT = "%03d";

    /*
     * Possible values
     */
    private static final String ROOT_INTERNAL = "{INTERNAL}";

    /**
     * Tokens that replaceRootDir swaps for absolute folders. {INTERNAL} never matches inside
     * {INTERNAL_CACHE}, and {EXTERNAL} never matches inside {EXTERNAL_CACHE}, because the closing
     * brace sits in a different place.
     */
    private static final String ROOT_EXTERNAL = "{EXTERNAL}";

    private static final String ROOT_INTERNAL_CACHE = "{INTERNAL_CACHE}";

    private static final String ROOT_EXTERNAL_CACHE = "{EXTERNAL_CACHE}";

    private static final String ROOT_SDCARD = "{SDCARD}";

    /*
     * View Plus configuration constants
     */
    private static final String CONFIG_PDF_STRING_FORMAT = "filemanager.pdfFormat";

    /**
     * Keys for the three naming formats. If a key is missing, the built-in %03d formats are kept.
     */
    private static final String CONFIG_RASTER_STRING_FORMAT = "filemanager.rasterFormat";

    private static final String CONFIG_ARTICLE_STRING_FORMAT = "filemanager.articleFormat";

    /**
     * Keys for the working template of each location. If a key is absent, the matching _default
     * key is used, and after that a built-in template.
     */
    private static final String CONFIG_BASE_FILE_DIR = "filemanager.baseFileDir";

    private static final String CONFIG_CACHE_DIR = "filemanager.cacheDir";

    private static final String CONFIG_DATABASES_DIR = "filemanager.databasesDir";

    private static final String CONFIG_ISSUE_DATABASES_DIR = "filemanager.issueDatabasesDir";

    private static final String CONFIG_ISSUE_DIR = "filemanager.issueDir";

    private static final String CONFIG_ISSUE_RASTERS_DIR = "filemanager.issueRastersDir";

    private static final String CONFIG_ISSUE_ARTICLES_DIR = "filemanager.issueArticlesDir";

    private static final String CONFIG_ISSUE_PDF_DIR = "filemanager.issuePdfDir";

    private static final String CONFIG_ISSUE_EXTRAS_DIR = "filemanager.issueExtrasDir";

    private static final String CONFIG_ISSUE_EXTERNAL_DIR = "filemanager.issueExternalDir";

    private static final String CONFIG_BANNER_ROOT_DIR = "filemanager.bannerRootDir";

    /**
     * Keys that let the configuration replace the built-in fallback templates. The same fallbacks
     * also serve as defaults when shared preferences hold no value yet.
     */
    private static final String CONFIG_DEFAULT_BASE_FILE_DIR = "filemanager.baseFileDir_default";

    private static final String CONFIG_DEFAULT_CACHE_DIR = "filemanager.cacheDir_default";

    private static final String CONFIG_DEFAULT_DATABASES_DIR = "filemanager.databasesDir_default";

    private static final String CONFIG_DEFAULT_ISSUE_DATABASES_DIR = "filemanager.issueDatabasesDir_default";

    private static final String CONFIG_DEFAULT_ISSUE_DIR = "filemanager.issueDir_default";

    private static final String CONFIG_DEFAULT_ISSUE_RASTERS_DIR = "filemanager.issueRastersDir_default";

    private static final String CONFIG_DEFAULT_ISSUE_EXTERNAL_DIR = "filemanager.issueExternalDir_default";

    private static final String CONFIG_DEFAULT_ISSUE_ARTICLES_DIR = "filemanager.issueArticlesDir_default";

    private static final String CONFIG_DEFAULT_ISSUE_PDF_DIR = "filemanager.issuePdfDir_default";

    private static final String CONFIG_DEFAULT_ISSUE_EXTRAS_DIR = "filemanager.issueExtrasDir_default";

    private static final String CONFIG_DEFAULT_BANNER_ROOT_DIR = "filemanager.bannerRootDir_default";

    /**
     * Shared-preference keys that store the template whose folders currently hold content. Only
     * checkForUpdates and update write them.
     */
    private static final String SHARED_PREFERENCES_BASE_FILE_DIR_KEY = "baseFileDir";

    private static final String SHARED_PREFERENCES_CACHE_DIR_KEY = "cacheDir";

    private static final String SHARED_PREFERENCES_DATABASES_DIR_KEY = "databasesDir";

    private static final String SHARED_PREFERENCES_ISSUE_DATABASES_DIR_KEY = "issueDatabasesDir";

    private static final String SHARED_PREFERENCES_ISSUE_DIR_KEY = "issueDir";

    private static final String SHARED_PREFERENCES_ISSUE_EXTERNAL_DIR_KEY = "issueExternalDir";

    private static final String SHARED_PREFERENCES_ISSUE_PDF_DIR_KEY = "issuePdfDir";

    private static final String SHARED_PREFERENCES_ISSUE_RASTER_DIR_KEY = "issueRastersDir";

    private static final String SHARED_PREFERENCES_ISSUE_ARTICLES_DIR_KEY = "issueArticlesDir";

    private static final String SHARED_PREFERENCES_ISSUE_EXTRAS_DIR_KEY = "issueExtrasDir";

    private static final String SHARED_PREFERENCES_BANNER_ROOT_DIR_KEY = "bannerRootDir";

    private static final Logger log = LoggerFactory.getLogger(FileManager.class);

    /**
     * Absolute folders substituted for the root tokens. They are set once in the constructor and
     * must exist before any template is resolved.
     */
    private final String internalRoot;

    private final String externalRoot;

    private final String internalCacheRoot;

    private final String externalCacheRoot;

    /**
     * Root of the external storage, substituted for {SDCARD}. The built-in external and extras
     * templates use it.
     */
    private final String sdCardRoot;

    /*
     * View Plus technical data
     */
    private final VPConfiguration vpConf;

    /*
     * Shared Preferences
     */
    final SharedPreferences shp;

    /*
     * Set of stored resources
     */
    private File baseFilesDir;

    /**
     * Shared working folders resolved from the stored templates. update replaces each one only
     * when its configured template differs and its content has moved.
     */
    private File cacheDir;

    private File databasesDir;

    /**
     * Per-issue working templates, already resolved to absolute paths but still holding %1$s for
     * the issue id; issueRastersDir also holds %2$s for the density.
     */
    private String issueDatabasesDir;

    private String issueDir;

    private String issueExternalDir;

    private String issueRastersDir;

    private String issueArticlesDir;

    private String issuePdfDir;

    private String issueExtrasDir;

    /**
     * Resolved banner root. Callers use it as is, without formatting any id into it.
     */
    private String bannerRootDir;

    /*
     * Formats for page, rasters and articles
     */
    private String pdfStringFormat;

    /**
     * Naming formats for rasters and articles. They are read only once in initDirectories.
     */
    private String rasterStringFormat;

    private String articleStringFormat;

    /**
     * When true, PDF pages are named with the .vpp extension instead of .pdf.
     */
    private boolean cipheredContents;

    /**
     * Application data source that deleteIssue uses to check whether a page is bound and to remove
     * an issue's bookmarks, notes, highlights and paths.
     */
    protected IApplicationUtilsDataSource mAppDataSource;

    protected Context context;

    /**
     * Templates as the configuration wants them now. They are package-private and compared field
     * by field with the stored templates to detect a relocation.
     */
    String baseFileDirFromVpConfiguration;

    String cacheDirFromVpConfiguration;

    String databasesDirFromVpConfiguration;

    String issueDatabasesDirFromVpConfiguration;

    String issueDirFromVpConfiguration;

    String issueExternalDirFromVpConfiguration;

    String issueRastersDirFromVpConfiguration;

    String issuePdfDirFromVpConfiguration;

    String issueExtrasDirFromVpConfiguration;

    String issueArticlesDirFromVpConfiguration;

    String bannerDirFromVpConfiguration;

    /**
     * Templates stored in shared preferences, that is, where content currently lives. A missing
     * key yields the same fallback as the configuration, so a first run looks unchanged unless the
     * configuration sets an explicit key.
     */
    private String baseFileDirFromSharedPreferences;

    private String cacheDirFromSharedPreferences;

    private String databasesDirFromSharedPreferences;

    private String issueDatabasesDirFromSharedPreferences;

    private String issueDirFromSharedPreferences;

    private String issueExternalDirFromSharedPreferences;

    private String issueRastersDirFromSharedPreferences;

    private String issuePdfDirFromSharedPreferences;

    private String issueExtrasDirFromSharedPreferences;

    private String issueArticlesDirFromSharedPreferences;

    private String bannerDirFromSharedPreferences;

    /**
     * Whether per-user database names are used. It is read once at construction, so a later change
     * to the setting is not seen by this instance.
     */
    private boolean mIsUserSpaceEnabled;

    /**
     * File Manager default
     * 
     * @param context
     */
    public FileManager(Context context) {

        /*
         * Constructor
         */
        log.info("Constructor");
        this.context = context;
        // Singletons fetched once and kept for the life of this instance.
        this.mAppDataSource = ApplicationUtilsDataSource.getInstance();
        this.vpConf = VPApplication.getInstance().getVPConfiguration();
        // Preferences file named after this class and private to the application. It holds the
        // stored templates.
        this.shp = VPApplication.getInstance().getSharedPreferences(FileManager.class.getSimpleName(), Context.MODE_PRIVATE);

        /*
         * Calculate physical string occurrences:
         * 
         * {INTERNAL}: the application files directory
         * 
         * {EXTERNAL}: the application files directory on the external storage
         * 
         * {INTERNAL_CACHE}: the application cache directory
         * 
         * {EXTERNAL_CACHE}: the application cache directory on the external
         * storage
         * 
         * {SDCARD}: the root of the external storage
         */
        this.internalRoot = this.context.getFilesDir().getAbsolutePath();
        this.externalRoot = this.context.getExternalFilesDir(null).getAbsolutePath();
        this.internalCacheRoot = this.context.getCacheDir().getAbsolutePath();
        this.externalCacheRoot = this.context.getExternalCacheDir().getAbsolutePath();
        this.sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.mIsUserSpaceEnabled = this.vpConf.isUserSpaceEnabled();

        // Runs last because resolving templates needs the five root paths above, the configuration
        // and the preferences.
        this.initDirectories();
    }

    /**
     * Here we initialize local variables dropping reference to
     * configuration/shared preferences
     */
    private void initDirectories() {

        /*
         * check if contents are ciphered or not (so they can be readable or
         * not)
         */
        this.cipheredContents = this.vpConf.areCipheredContents();

        /*
         * Here the vp configuration is read and compared with existing
         * directories
         */
        final VPConfigurationElement baseFileDirElement = this.vpConf.getValueForKey(CONFIG_BASE_FILE_DIR);
        final VPConfigurationElement cacheElement = this.vpConf.getValueForKey(CONFIG_CACHE_DIR);
        final VPConfigurationElement databasesDirElement = this.vpConf.getValueForKey(CONFIG_DATABASES_DIR);
        final VPConfigurationElement issueDatabasesDirElement = this.vpConf.getValueForKey(CONFIG_ISSUE_DATABASES_DIR);
        final VPConfigurationElement issueDirElement = this.vpConf.getValueForKey(CONFIG_ISSUE_DIR);
        final VPConfigurationElement issueExternalDirElement = this.vpConf.getValueForKey(CONFIG_ISSUE_EXTERNAL_DIR);
        final VPConfigurationElement issueRastersElement = this.vpConf.getValueForKey(CONFIG_ISSUE_RASTERS_DIR);
        final VPConfigurationElement issuePdfElement = this.vpConf.getValueForKey(CONFIG_ISSUE_PDF_DIR);
        final VPConfigurationElement issueExtrasElement = this.vpConf.getValueForKey(CONFIG_ISSUE_EXTRAS_DIR);
        final VPConfigurationElement issueArticlesElement = this.vpConf.getValueForKey(CONFIG_ISSUE_ARTICLES_DIR);
        final VPConfigurationElement bannerRootDirElement = this.vpConf.getValueForKey(CONFIG_BANNER_ROOT_DIR);

        /*
         * Default values if no value is specified in the configuration
         */
        final String DEFAULT_BASE_FILE_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_BASE_FILE_DIR, ROOT_INTERNAL);
        final String DEFAULT_CACHE_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_CACHE_DIR, ROOT_INTERNAL_CACHE);

        final String DEFAULT_DATABASES_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_DATABASES_DIR,
                ROOT_INTERNAL + "/databases");
        final String DEFAULT_ISSUE_DATABASES_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_DATABASES_DIR,
                ROOT_INTERNAL + "/databases/%1$s");
        final String DEFAULT_ISSUE_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_DIR, ROOT_INTERNAL + "/%1$s");
        final String DEFAULT_ISSUE_EXTERNAL_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_EXTERNAL_DIR,
                ROOT_SDCARD + "/vp_extras/%1$s");
        // Rasters have two placeholders, e.g. {INTERNAL}/%1$s/%2$s with issue 42 and density 15
        // becomes <files dir>/42/15.
        final String DEFAULT_ISSUE_RASTERS_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_RASTERS_DIR,
                ROOT_INTERNAL + "/%1$s/%2$s");
        final String DEFAULT_ISSUE_PDF_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_PDF_DIR, ROOT_INTERNAL + "/%1$s/pdf");
        // Extras and the external issue folder default to {SDCARD}, the root of external storage,
        // rather than app-private storage.
        final String DEFAULT_ISSUE_EXTRAS_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_EXTRAS_DIR, ROOT_SDCARD
                + "/vp_extras/%1$s/extras");
        final String DEFAULT_ISSUE_ARTICLES_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_ARTICLES_DIR, ROOT_INTERNAL
                + "/%1$s/articles");
        final String DEFAULT_BANNER_ROOT_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_BANNER_ROOT_DIR, ROOT_INTERNAL + "/banners");

        /*
         * Coming from config
         */
        this.baseFileDirFromVpConfiguration = baseFileDirElement != null ? baseFileDirElement.stringValue() : DEFAULT_BASE_FILE_DIR;
        this.cacheDirFromVpConfiguration = cacheElement != null ? cacheElement.stringValue() : DEFAULT_CACHE_DIR;
        this.databasesDirFromVpConfiguration = databasesDirElement != null ? databasesDirElement.stringValue() : DEFAULT_DATABASES_DIR;
        this.issueDatabasesDirFromVpConfiguration = issueDatabasesDirElement != null ? issueDatabasesDirElement.stringValue()
                : DEFAULT_ISSUE_DATABASES_DIR;
        this.issueDirFromVpConfiguration = issueDirElement != null ? issueDirElement.stringValue() : DEFAULT_ISSUE_DIR;
        this.issueExternalDirFromVpConfiguration = issueExternalDirElement != null ? issueExternalDirElement.stringValue()
                : DEFAULT_ISSUE_EXTERNAL_DIR;
        this.issueRastersDirFromVpConfiguration = issueRastersElement != null ? issueRastersElement.stringValue()
                : DEFAULT_ISSUE_RASTERS_DIR;
        this.issuePdfDirFromVpConfiguration = issuePdfElement != null ? issuePdfElement.stringValue() : DEFAULT_ISSUE_PDF_DIR;
        this.issueExtrasDirFromVpConfiguration = issueExtrasElement != null ? issueExtrasElement.stringValue() : DEFAULT_ISSUE_EXTRAS_DIR;
        this.issueArticlesDirFromVpConfiguration = issueArticlesElement != null ? issueArticlesElement.stringValue()
                : DEFAULT_ISSUE_ARTICLES_DIR;
        this.bannerDirFromVpConfiguration = bannerRootDirElement != null ? bannerRootDirElement.stringValue() : DEFAULT_BANNER_ROOT_DIR;

        log.info(this.baseFileDirFromVpConfiguration);
        log.info(this.cacheDirFromVpConfiguration);
        log.info(this.databasesDirFromVpConfiguration);
        log.info(this.issueDirFromVpConfiguration);
        log.info(this.issueExternalDirFromVpConfiguration);
        log.info(this.issueRastersDirFromVpConfiguration);
        log.info(this.issuePdfDirFromVpConfiguration);
        log.info(this.issueExtrasDirFromVpConfiguration);
        log.info(this.issueArticlesDirFromVpConfiguration);
        log.info(this.bannerDirFromVpConfiguration);

        /*
         * Coming from shared preferences
         */
        this.baseFileDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_BASE_FILE_DIR_KEY, DEFAULT_BASE_FILE_DIR);
        this.cacheDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_CACHE_DIR_KEY, DEFAULT_CACHE_DIR);
        this.databasesDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_DATABASES_DIR_KEY, DEFAULT_DATABASES_DIR);
        this.issueDatabasesDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_DATABASES_DIR_KEY,
                DEFAULT_ISSUE_DATABASES_DIR);
        this.issueDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_DIR_KEY, DEFAULT_ISSUE_DIR);
        this.issueExternalDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_EXTERNAL_DIR_KEY, DEFAULT_ISSUE_EXTERNAL_DIR);
        this.issueRastersDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_RASTER_DIR_KEY, DEFAULT_ISSUE_RASTERS_DIR);
        this.issuePdfDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_PDF_DIR_KEY, DEFAULT_ISSUE_PDF_DIR);
        this.issueExtrasDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_EXTRAS_DIR_KEY, DEFAULT_ISSUE_EXTRAS_DIR);
        this.issueArticlesDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_ARTICLES_DIR_KEY, DEFAULT_ISSUE_ARTICLES_DIR);
        this.bannerDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_BANNER_ROOT_DIR_KEY, DEFAULT_BANNER_ROOT_DIR);

        log.info(this.baseFileDirFromSharedPreferences);
        log.info(this.cacheDirFromSharedPreferences);
        log.info(this.databasesDirFromSharedPreferences);
        log.info(this.issueDirFromSharedPreferences);
        log.info(this.issueExternalDirFromSharedPreferences);
        log.info(this.issueRastersDirFromSharedPreferences);
        log.info(this.issuePdfDirFromSharedPreferences);
        log.info(this.issueExtrasDirFromSharedPreferences);
        log.info(this.issueArticlesDirFromSharedPreferences);
        log.info(this.bannerDirFromSharedPreferences);

        // Working paths come from the stored templates, not from the configuration, so content is
        // read where it already lies until update moves it and switches the paths.
        this.baseFilesDir = new File(this.replaceRootDir(this.baseFileDirFromSharedPreferences));
        this.cacheDir = new File(this.replaceRootDir(this.cacheDirFromSharedPreferences));
        this.databasesDir = new File(this.replaceRootDir(this.databasesDirFromSharedPreferences));
        this.issueDatabasesDir = this.replaceRootDir(this.issueDatabasesDirFromSharedPreferences);
        this.issueDir = this.replaceRootDir(this.issueDirFromSharedPreferences);
        this.issueExternalDir = this.replaceRootDir(this.issueExternalDirFromSharedPreferences);
        this.issueRastersDir = this.replaceRootDir(this.issueRastersDirFromSharedPreferences);
        this.issuePdfDir = this.replaceRootDir(this.issuePdfDirFromSharedPreferences);
        this.issueExtrasDir = this.replaceRootDir(this.issueExtrasDirFromSharedPreferences);
        this.issueArticlesDir = this.replaceRootDir(this.issueArticlesDirFromSharedPreferences);
        this.bannerRootDir = this.replaceRootDir(this.bannerDirFromSharedPreferences);

        log.info(this.baseFilesDir.getAbsolutePath());
        log.info(this.cacheDir.getAbsolutePath());
        log.info(this.databasesDir.getAbsolutePath());
        log.info(this.issueDir);
        log.info(this.issueExternalDir);
        log.info(this.issueRastersDir);
        log.info(this.issuePdfDir);
        log.info(this.issueExtrasDir);
        log.info(this.issueArticlesDir);
        log.info(this.bannerRootDir);

        /*
         * Finally set the naming format for pdf, rasters and articles
         */
        this.pdfStringFormat = this.vpConf.getValueForKey(CONFIG_PDF_STRING_FORMAT) == null ? DEFAULT_PDF_STRING_FORMAT : this.vpConf
                .getValueForKey(CONFIG_PDF_STRING_FORMAT).stringValue();
        this.rasterStringFormat = this.vpConf.getValueForKey(CONFIG_RASTER_STRING_FORMAT) == null ? DEFAULT_RASTER_STRING_FORMAT : this.vpConf
                .getValueForKey(CONFIG_RASTER_STRING_FORMAT).stringValue();
        this.articleStringFormat = this.vpConf.getValueForKey(CONFIG_ARTICLE_STRING_FORMAT) == null ? DEFAULT_ARTICLE_STRING_FORMAT : this.vpConf
                .getValueForKey(CONFIG_ARTICLE_STRING_FORMAT).stringValue();

    }

    /*
     * Replace root directories
     */
    private String replaceRootDir(String root) {

        // Replaces only the first token found, in this order, so a template with two tokens keeps
        // the second one. For example, {SDCARD}/vp_extras/%1$s becomes <external
        // storage>/vp_extras/%1$s and its placeholders are left in place. An already resolved path
        // holds no token and comes back unchanged.
        if (root.contains(ROOT_INTERNAL)) {
            root = root.replace(ROOT_INTERNAL, this.internalRoot);
        } else if (root.contains(ROOT_INTERNAL_CACHE)) {
            root = root.replace(ROOT_INTERNAL_CACHE, this.internalCacheRoot);
        } else if (root.contains(ROOT_EXTERNAL)) {
            root = root.replace(ROOT_EXTERNAL, this.externalRoot);
        } else if (root.contains(ROOT_EXTERNAL_CACHE)) {
            root = root.replace(ROOT_EXTERNAL_CACHE, this.externalCacheRoot);
        } else if (root.contains(ROOT_SDCARD)) {
            root = root.replace(ROOT_SDCARD, this.sdCardRoot);
        }

        return root;

    }

    /**
     * checks for updates related to the configuration
     * 
     * @return
     */
    public boolean checkForUpdates() {

        // Checks locations in a fixed order and stops at the first one that differs, so only that
        // one is logged. Any difference returns true and leaves preferences for update to rewrite.
        boolean needsUpdate = false;
        log.debug("checking for updates");
        if (!this.baseFileDirFromVpConfiguration.equals(this.baseFileDirFromSharedPreferences)) {
            log.debug("baseFileDirChanged");
            needsUpdate = true;
        } else if (!this.cacheDirFromVpConfiguration.equals(this.cacheDirFromSharedPreferences)) {
            log.debug("cacheDirChanged");
            needsUpdate = true;
        } else if (!this.databasesDirFromVpConfiguration.equals(this.databasesDirFromSharedPreferences)) {
            log.debug("databasesDirChanged");
            needsUpdate = true;
        } else if (!this.issueDatabasesDirFromVpConfiguration.equals(this.issueDatabasesDirFromSharedPreferences)) {
            log.debug("issueDatabasesDirChanged");
            needsUpdate = true;
        } else if (!this.issueDirFromVpConfiguration.equals(this.issueDirFromSharedPreferences)) {
            log.debug("issueDirChanged");
            needsUpdate = true;
        } else if (!this.issueExternalDirFromVpConfiguration.equals(this.issueExternalDirFromSharedPreferences)) {
            log.debug("issueExternalDirChanged");
            needsUpdate = true;
        } else if (!this.issueRastersDirFromVpConfiguration.equals(this.issueRastersDirFromSharedPreferences)) {
            log.debug("issueRastersDirChanged");
            needsUpdate = true;
        } else if (!this.issuePdfDirFromVpConfiguration.equals(this.issuePdfDirFromSharedPreferences)) {
            log.debug("issuePdfDirChanged");
            needsUpdate = true;
        } else if (!this.issueExtrasDirFromVpConfiguration.equals(this.issueExtrasDirFromSharedPreferences)) {
            log.debug("issueExtrasDirChanged");
            needsUpdate = true;
        } else if (!this.issueArticlesDirFromVpConfiguration.equals(this.issueArticlesDirFromSharedPreferences)) {
            log.debug("issueArticlesDirChanged");
            needsUpdate = true;
        } else if (!this.bannerDirFromVpConfiguration.equals(this.bannerDirFromSharedPreferences)) {
            log.debug("bannerDirChanged");
            needsUpdate = true;
        } else {
            log.debug("no updates");

            // All templates match, so the configured values are stored. Defaults that existed only
            // as fallbacks then become explicit keys. commit writes them synchronously.
            final SharedPreferences.Editor ed = this.shp.edit();
            ed.putString(SHARED_PREFERENCES_ISSUE_DATABASES_DIR_KEY, this.issueDatabasesDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_DIR_KEY, this.issueDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_EXTERNAL_DIR_KEY, this.issueExternalDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_RASTER_DIR_KEY, this.issueRastersDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_PDF_DIR_KEY, this.issuePdfDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_EXTRAS_DIR_KEY, this.issueExtrasDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_ARTICLES_DIR_KEY, this.issueArticlesDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_BASE_FILE_DIR_KEY, this.baseFileDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_CACHE_DIR_KEY, this.cacheDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_DATABASES_DIR_KEY, this.databasesDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_BANNER_ROOT_DIR_KEY, this.bannerDirFromVpConfiguration);

            ed.commit();

        }

        // True means the caller should run update so content follows the new templates.
        return needsUpdate;
    }

    /**
     * Moves content from the stored locations to the configured ones, records the new templates
     * and refreshes the working paths, then calls the listener. The listener is also called after
     * an IOException, but then commit is skipped and preferences keep the old templates.
     */
    public void update(Context context, OnFinishUpdateListener updateListener) {

        try {

            String from, to;
            // One editor collects every key, and a single commit at the end applies them together.
            final SharedPreferences.Editor ed = this.shp.edit();

            // get all issue ids for update
            final List<Long> ids = CatalogDataSource.getInstance().getIssueIds();

            // Per-issue folders move first, one issue at a time. Each branch runs only for a
            // location whose template changed and whose old folder exists. For example, issueDir
            // changing from {INTERNAL}/%1$s to {EXTERNAL}/%1$s moves the content of <files>/42
            // into <external files>/42.
            for (final Long issueId : ids) {

                // update issue databases if the value changed in the
                // configuration
                if (!this.issueDatabasesDirFromVpConfiguration.equals(this.issueDatabasesDirFromSharedPreferences)) {
                    // The stored template is resolved and formatted with the id to find the old
                    // folder, and the configured template to find the new one.
                    from = String.format(this.replaceRootDir(this.issueDatabasesDirFromSharedPreferences), String.valueOf(issueId));
                    final File fromFold = new File(from);
                    if (fromFold.exists()) {
                        to = String.format(this.replaceRootDir(this.issueDatabasesDirFromVpConfiguration), String.valueOf(issueId));
                        this.recursiveMove(fromFold, new File(to), issueId);
                    }
                }

                // update issue root folder if the value changed in the
                // configuration
                if (!this.issueDirFromVpConfiguration.equals(this.issueDirFromSharedPreferences)) {
                    from = String.format(this.replaceRootDir(this.issueDirFromSharedPreferences), String.valueOf(issueId));
                    final File fromFold = new File(from);
                    if (fromFold.exists()) {
                        to = String.format(this.replaceRootDir(this.issueDirFromVpConfiguration), String.valueOf(issueId));
                        this.recursiveMove(fromFold, new File(to), issueId);
                    }

                }

                // update issue external folder if the value changed in the
                // configuration
                if (!this.issueExternalDirFromVpConfiguration.equals(this.issueExternalDirFromSharedPreferences)) {
                    from = String.format(this.replaceRootDir(this.issueExternalDirFromSharedPreferences), String.valueOf(issueId));
                    final File fromFold = new File(from);
                    if (fromFold.exists()) {
                        to = String.format(this.replaceRootDir(this.issueExternalDirFromVpConfiguration), String.valueOf(issueId));
                        this.recursiveMove(fromFold, new File(to), issueId);
                    }

                }

                // update issue rasters folder if the value changed in the
                // configuration
                if (!this.issueRastersDirFromVpConfiguration.equals(this.issueRastersDirFromSharedPreferences)) {

                    // move the "15" rasters folder
                    from = String.format(this.replaceRootDir(this.issueRastersDirFromSharedPreferences), String.valueOf(issueId), "15");

                    // This branch moves only the density folders 15 and 30. Any other density
                    // folder under the raster template is left where it is.
                    final File fromFold = new File(from);
                    if (fromFold.exists()) {
                        to = String.format(this.replaceRootDir(this.issueRastersDirFromVpConfiguration), String.valueOf(issueId), "15");
                        this.recursiveMove(fromFold, new File(to), issueId);
                    }

                    // move the "30" rasters folder
                    from = String.format(this.replaceRootDir(this.issueRastersDirFromSharedPreferences), String.valueOf(issueId), "30");

                    // Same move for density 30. It runs even when the 15 folder did not exist.
                    final File fromFold30 = new File(from);
                    if (fromFold30.exists()) {
                        to = String.format(this.replaceRootDir(this.issueRastersDirFromVpConfiguration), String.valueOf(issueId), "30");
                        this.recursiveMove(fromFold30, new File(to), issueId);
                    }
                }

                // update issue pdf folder if the value changed in the
                // configuration
                if (!this.issuePdfDirFromVpConfiguration.equals(this.issuePdfDirFromSharedPreferences)) {
                    from = String.format(this.replaceRootDir(this.issuePdfDirFromSharedPreferences), String.valueOf(issueId));
                    final File fromFold = new File(from);
                    if (fromFold.exists()) {
                        to = String.format(this.replaceRootDir(this.issuePdfDirFromVpConfiguration), String.valueOf(issueId));
                        this.recursiveMove(fromFold, new File(to), issueId);
                    }

                }

                // update issue extras folder if the value changed in the
                // configuration
                if (!this.issueExtrasDirFromVpConfiguration.equals(this.issueExtrasDirFromSharedPreferences)) {
                    from = String.format(this.replaceRootDir(this.issueExtrasDirFromSharedPreferences), String.valueOf(issueId));
                    final File fromFold = new File(from);
                    if (fromFold.exists()) {
                        to = String.format(this.replaceRootDir(this.issueExtrasDirFromVpConfiguration), String.valueOf(issueId));
                        this.recursiveMove(fromFold, new File(to), issueId);
                    }

                }

                // update banner folder if the value changed in the
                // configuration
                if (!this.bannerDirFromVpConfiguration.equals(this.bannerDirFromSharedPreferences)) {
                    // The banner template is also formatted with the issue id. The built-in
                    // {INTERNAL}/banners has no placeholder, so String.format ignores the id and
                    // every issue resolves to the same banner folder.
                    from = String.format(this.replaceRootDir(this.bannerDirFromSharedPreferences), String.valueOf(issueId));
                    final File fromFold = new File(from);
                    if (fromFold.exists()) {
                        to = String.format(this.replaceRootDir(this.bannerDirFromVpConfiguration), String.valueOf(issueId));
                        this.recursiveMove(fromFold, new File(to), issueId);
                    }

                }

                // update articles folder if the value changed in the
                // configuration
                if (!this.issueArticlesDirFromVpConfiguration.equals(this.issueArticlesDirFromSharedPreferences)) {
                    from = String.format(this.replaceRootDir(this.issueArticlesDirFromSharedPreferences), String.valueOf(issueId));
                    final File fromFold = new File(from);
                    if (fromFold.exists()) {
                        to = String.format(this.replaceRootDir(this.issueArticlesDirFromVpConfiguration), String.valueOf(issueId));
                        this.recursiveMove(fromFold, new File(to), issueId);
                    }

                }
            }

            // update databases folder paths
            ed.putString(SHARED_PREFERENCES_ISSUE_DATABASES_DIR_KEY, this.issueDatabasesDirFromVpConfiguration);
            // Per-issue and banner templates are written to the editor whether or not they
            // changed. The three shared folders below are written only when they differ.
            ed.putString(SHARED_PREFERENCES_ISSUE_DIR_KEY, this.issueDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_EXTERNAL_DIR_KEY, this.issueExternalDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_RASTER_DIR_KEY, this.issueRastersDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_PDF_DIR_KEY, this.issuePdfDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_EXTRAS_DIR_KEY, this.issueExtrasDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_ARTICLES_DIR_KEY, this.issueArticlesDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_BANNER_ROOT_DIR_KEY, this.bannerDirFromVpConfiguration);

            // Shared folders move after the issue folders and use the list variant, so folders
            // already at the newly configured per-issue locations, which may lie inside the old
            // base folder, are skipped rather than moved a second time.
            if (!this.baseFileDirFromVpConfiguration.equals(this.baseFileDirFromSharedPreferences)) {
                this.recursiveMove(new File(this.replaceRootDir(this.baseFileDirFromSharedPreferences)),
                        new File(this.replaceRootDir(this.baseFileDirFromVpConfiguration)), ids);
                ed.putString(SHARED_PREFERENCES_BASE_FILE_DIR_KEY, this.baseFileDirFromVpConfiguration);
                // The File field is switched only for a shared folder whose template differs,
                // right after its content has moved.
                this.baseFilesDir = new File(this.replaceRootDir(this.baseFileDirFromVpConfiguration));
            }

            if (!this.cacheDirFromVpConfiguration.equals(this.cacheDirFromSharedPreferences)) {
                this.recursiveMove(new File(this.replaceRootDir(this.cacheDirFromSharedPreferences)),
                        new File(this.replaceRootDir(this.cacheDirFromVpConfiguration)), ids);
                ed.putString(SHARED_PREFERENCES_CACHE_DIR_KEY, this.cacheDirFromVpConfiguration);
                this.cacheDir = new File(this.replaceRootDir(this.cacheDirFromVpConfiguration));
            }

            if (!this.databasesDirFromVpConfiguration.equals(this.databasesDirFromSharedPreferences)) {
                this.recursiveMove(new File(this.replaceRootDir(this.databasesDirFromSharedPreferences)),
                        new File(this.replaceRootDir(this.databasesDirFromVpConfiguration)), ids);
                ed.putString(SHARED_PREFERENCES_DATABASES_DIR_KEY, this.databasesDirFromVpConfiguration);
                this.databasesDir = new File(this.replaceRootDir(this.databasesDirFromVpConfiguration));
            }

            // Per-issue working templates are resolved again from the configuration, whether or
            // not they changed.
            this.issueDatabasesDir = this.replaceRootDir(this.issueDatabasesDirFromVpConfiguration);
            this.issueDir = this.replaceRootDir(this.issueDirFromVpConfiguration);
            this.issueExternalDir = this.replaceRootDir(this.issueExternalDirFromVpConfiguration);
            this.issueRastersDir = this.replaceRootDir(this.issueRastersDirFromVpConfiguration);
            this.issuePdfDir = this.replaceRootDir(this.issuePdfDirFromVpConfiguration);
            this.issueExtrasDir = this.replaceRootDir(this.issueExtrasDirFromVpConfiguration);
            this.issueArticlesDir = this.replaceRootDir(this.issueArticlesDirFromVpConfiguration);
            this.issueArticlesDir = this.replaceRootDir(this.issueArticlesDirFromVpConfiguration);
            this.bannerRootDir = this.replaceRootDir(this.bannerDirFromVpConfiguration);

            // Nothing is persisted until this point, so an exception thrown earlier leaves the
            // stored templates as they were.
            ed.commit();
        } catch (final IOException e) {
            e.printStackTrace();
        }

        // Runs on both paths, after success and after a caught IOException.
        updateListener.onFinish();
    }

    /**
     * Base directory for application files
     */
    @Override
    public File getBaseFileDir() {
        // Creates the whole folder tree on first use. A failing mkdirs is not reported, and the
        // File is returned anyway.
        if (!this.baseFilesDir.exists()) {
            this.baseFilesDir.mkdirs();
        }
        return this.baseFilesDir;
    }

    /**
     * Main cache directory ( e.g. /data/data/mypackage/cache )
     */
    @Override
    public File getCacheDir() {

        if (!this.cacheDir.exists()) {
            this.cacheDir.mkdirs();
        }
        return this.cacheDir;
    }

    @Override
    public File getDatabasesDir() {
        // mkdir creates only the last level, so this folder appears only if its parent already
        // exists.
        if (!this.databasesDir.exists()) {
            this.databasesDir.mkdir();
        }
        return this.databasesDir;
    }

    /**
     * Directory for databases for runtime issue ( e.g. terms.sqlite )
     */
    @Override
    public File getIssueDatabasesDir(Object issueId) {

        // Formats the resolved template with the id, e.g. <files>/databases/%1$s with id 42 gives
        // <files>/databases/42. The id must be a Long, or the cast throws ClassCastException.
        final File issueDatabaseDir = new File(String.format(this.issueDatabasesDir, String.valueOf((Long) issueId)));
        if (!issueDatabaseDir.exists()) {
            issueDatabaseDir.mkdirs();
        }
        return issueDatabaseDir;
    }

    /**
     * Main catalog database ( e.g. catalog.sqlite )
     */
    @Override
    public File getCatalogDescriptorDatabase(String appId) {

        // Path under the databases folder with an app id prefix. Only the folder may be created,
        // not the database file.
        return (new File(this.getDatabasesDir() + File.separator + appId + "_" + CATALOG_DATABASE_NAME));
    }

    @Override
    public File getExternalCatalogDescriptorDatabase(final String appId) {
        // Same naming as the catalog database, e.g. appId abc gives abc_ext_catalog.json.
        return (new File(this.getDatabasesDir() + File.separator + appId + "_" + EXTERNAL_CATALOG_DATABASE_NAME));
    }

    /**
     * Main application descriptor database ( e.g. application.sqlite )
     * 
     * @return
     */
    @Override
    public File getApplicationDescriptorDatabase() {
        // With user space on and a non-empty user id, the name is prefixed, e.g. id u1 gives
        // u1_application.sqlite. Otherwise every user shares the unprefixed file.
        if (this.mIsUserSpaceEnabled) {
            final String userId = VPApplication.getInstance().getUserId_2();
            if (userId != null && userId.length() > 0) {
                return (new File(this.getDatabasesDir() + File.separator + userId + "_" + APPLICATION_DESCRIPTOR_DATABASE_NAME));
            }
            return (new File(this.getDatabasesDir() + File.separator + APPLICATION_DESCRIPTOR_DATABASE_NAME));
        }
        return (new File(this.getDatabasesDir() + File.separator + APPLICATION_DESCRIPTOR_DATABASE_NAME));
    }

    @Override
    public File getStagingAreaDescriptorDatabase() {
        // Same user-prefix rule as the application database, applied to the staging area file.
        if (this.mIsUserSpaceEnabled) {
            final String userId = VPApplication.getInstance().getUserId_2();
            if (userId != null && userId.length() > 0) {
                return (new File(this.getDatabasesDir() + File.separator + userId + "_" + STAGING_AREA_DESCRIPTOR_DATABASE_NAME));
            }
            return (new File(this.getDatabasesDir() + File.separator + STAGING_AREA_DESCRIPTOR_DATABASE_NAME));
        }
        return (new File(this.getDatabasesDir() + File.separator + STAGING_AREA_DESCRIPTOR_DATABASE_NAME));
    }

    @Override
    public File getNotebookDescriptorDatabase() {
        // Same user-prefix rule, applied to the notebook database.
        if (this.mIsUserSpaceEnabled) {
            final String userId = VPApplication.getInstance().getUserId_2();
            if (userId != null && userId.length() > 0) {
                return (new File(this.getDatabasesDir() + File.separator + userId + "_" + NOTEBOOK_DESCRIPTOR_DATABASE_NAME));
            }
            return (new File(this.getDatabasesDir() + File.separator + NOTEBOOK_DESCRIPTOR_DATABASE_NAME));
        }
        return (new File(this.getDatabasesDir() + File.separator + NOTEBOOK_DESCRIPTOR_DATABASE_NAME));
    }

    @Override
    public File getTagsDescriptorDatabase() {
        // Same user-prefix rule, applied to the tags database.
        if (this.mIsUserSpaceEnabled) {
            final String userId = VPApplication.getInstance().getUserId_2();
            if (userId != null && userId.length() > 0) {
                return (new File(this.getDatabasesDir() + File.separator + userId + "_" + TAGS_DESCRIPTOR_DATABASE_NAME));
            }
            return (new File(this.getDatabasesDir() + File.separator + TAGS_DESCRIPTOR_DATABASE_NAME));
        }
        return (new File(this.getDatabasesDir() + File.separator + TAGS_DESCRIPTOR_DATABASE_NAME));
    }

    /**
     * Main issue descriptor database ( e.g. issue.sqlite )
     * 
     * @return File
     */
    @Override
    public File getIssueDescriptorDatabase(Object issueId) {

        // The issue and terms databases both sit in the per-issue databases folder, which is
        // created if missing.
        return (new File(this.getIssueDatabasesDir(issueId) + File.separator + "issue.sqlite"));

    }

    @Override
    public File getIssueTermsDatabase(Object issueId) {

        return (new File(this.getIssueDatabasesDir(issueId) + File.separator + "terms.sqlite"));

    }

    @Override
    public File getDownloadableExtrasDatabase(Object issueId) {

        // The two extras databases sit directly in the issue folder rather than in the per-issue
        // databases folder.
        return (new File(this.getIssueDir(issueId) + File.separator + "extras.sqlite"));

    }

    @Override
    public File getDownloadedExtrasDatabase(Object issueId) {

        return (new File(this.getIssueDir(issueId) + File.separator + "extras_downloaded.sqlite"));

    }

    /**
     * Directory for all resources of an issue
     */
    @Override
    public File getIssueDir(Object issueId) {

        // e.g. template <files>/%1$s with id 42 gives <files>/42. The flag files also live here,
        // so every flag set, reset or check creates this folder if it is missing.
        final File issueDir = new File(String.format(this.issueDir, String.valueOf((Long) issueId)));
        if (!issueDir.exists()) {
            issueDir.mkdirs();
        }
        return issueDir;
    }

    @Override
    public File getIssueExternalDir(Object issueId) {
        // Resolved from the external issue template, which defaults to <external
        // storage>/vp_extras/<id>.
        final File externalIssueDir = new File(String.format(this.issueExternalDir, String.valueOf((Long) issueId)));
        if (!externalIssueDir.exists()) {
            externalIssueDir.mkdirs();
        }
        return externalIssueDir;
    }

    /**
     * Directory for all external resources of an issue like external extras
     */
    public File getIssueExternalDir_old(Object issueId) {
        // FIXME
        // this should be declared in the configuration list
        final File externalIssueDir = new File(Environment.getExternalStorageDirectory() + File.separator + "vp_extras" + File.separator + (Integer) issueId);
        if (!externalIssueDir.exists()) {
            externalIssueDir.mkdirs();
        }
        return externalIssueDir;
    }

    /**
     * Directory for raster of issues
     */
    @Override
    public File getIssueRastersDir(Object issueId, String density) {

        // The density fills %2$s, e.g. <files>/%1$s/%2$s with 42 and 15 gives <files>/42/15.
        // deleteIssue also passes marker as a density.
        final File rasterFolder = new File(String.format(this.issueRastersDir, String.valueOf((Long) issueId), density));
        if (!rasterFolder.exists()) {
            rasterFolder.mkdirs();
        }
        return rasterFolder;
    }

    /**
     * Single page raster
     */
    @Override
    public File getIssuePageRaster(Object issueId, String density, int pagePosition) {

        // Builds the raster name from the page position, e.g. page 7 with the default format gives
        // 007.jpg. The rasters folder is created, but not the file.
        final File raster = new File(this.getIssueRastersDir(issueId, density) + File.separator
                + String.format(this.rasterStringFormat, pagePosition, ".jpg"));
        return raster;
    }

    /**
     * Directory for issue pages ( e.g. 000.pdf, 001.pdf )
     */
    @Override
    public File getIssuePdfDir(Object issueId) {

        // Resolved from the pdf template, e.g. <files>/%1$s/pdf with id 42 gives <files>/42/pdf.
        final File pdfDir = new File(String.format(this.issuePdfDir, String.valueOf((Long) issueId)));
        if (!pdfDir.exists()) {
            pdfDir.mkdirs();
        }
        return pdfDir;
    }

    /**
     * Temporary directory for single PDF pages
     */

    @Override
    public File getIssuePdfTempDir(Object issueId) {

        // Lives under the cache folder, e.g. <cache>/42/.tmp, and does not follow the configured
        // pdf template.
        final File tempPdfDir = new File(this.getCacheDir() + File.separator + (Long) issueId + File.separator + PDF_TEMP_FOLDER_NAME);

        if (!tempPdfDir.exists()) {
            tempPdfDir.mkdirs();
        }
        return tempPdfDir;

    }

    /**
     * PDF Page
     */
    @Override
    public File getIssuePdfPage(Object issueId, int pagePosition) {

        // e.g. page 3 gives 003.vpp when contents are ciphered and 003.pdf otherwise. The
        // extension follows the setting read at construction.
        final File pdf = new File(this.getIssuePdfDir(issueId) + File.separator
                + String.format(this.pdfStringFormat, pagePosition, this.cipheredContents ? ".vpp" : ".pdf"));
        return pdf;

    }

    /**
     * Single Ciphered page pdf, always null
     */
    @Override
    public CipherInputStream getCipheredIssuePdfPage(Object issueId, int pagePosition) {

        CipherInputStream cis = null;

        return cis;

    }

    /**
     * Directory for extras like video, audio, images
     */
    @Override
    public File getIssueExtrasDir(Object issueId) {

        // Resolved from the extras template, which defaults to external storage rather than
        // app-private storage.
        final File extrasDir = new File(String.format(this.issueExtrasDir, String.valueOf((Long) issueId)));
        if (!extrasDir.exists()) {
            extrasDir.mkdirs();
        }
        return extrasDir;
    }

    /**
     * extras on sd card
     */
    public File getIssueExtrasDir_old(Object issueId) {

        // Adds an extras subfolder to the fixed external path built by getIssueExternalDir_old,
        // whatever the configured extras template says.
        final File extrasDir = new File(this.getIssueExternalDir_old(issueId) + File.separator + EXTRAS_FOLDER_NAME);
        if (!extrasDir.exists()) {
            extrasDir.mkdirs();
        }
        return extrasDir;
    }

    /**
     * Single file of extras
     */
    @Override
    public File getIssueExtrasFile(Object issueId, String extrasFileName) {

        // Plain join of the extras folder and the given name. The name is not checked or
        // normalised.
        return (new File(this.getIssueExtrasDir(issueId) + File.separator + extrasFileName));

    }

    /**
     * Directory for articles
     */
    @Override
    public File getIssueArticlesDir(Object issueId) {

        // Resolved from the articles template, e.g. <files>/%1$s/articles with id 42 gives
        // <files>/42/articles.
        final File articlesDir = new File(String.format(this.issueArticlesDir, String.valueOf((Long) issueId)));
        if (!articlesDir.exists()) {
            articlesDir.mkdirs();
        }
        return articlesDir;
    }

    /**
     * Single file of article
     */
    @Override
    public File getIssueArticleFile(Object issueId, Object articleId) {

        // The article id is cast to Long and padded, e.g. 5 gives 005 with no extension.
        return (new File(this.getIssueArticlesDir(issueId) + File.separator + String.format(this.articleStringFormat, (Long) articleId)));

    }

    /**
     * Directory for tools
     */
    @Override
    public File getIssueToolsDir(Object issueId) {

        // Tools, vocal notes and screen captures use mkdir, which is enough because getIssueDir
        // has just created the issue folder.
        final File toolsDir = new File(this.getIssueDir(issueId) + File.separator + "tools");
        if (!toolsDir.exists()) {
            toolsDir.mkdir();
        }
        return toolsDir;
    }

    /**
     * Retrieve tool file
     */
    @Override
    public File getIssueToolsFile(Object issueId, String fileName) {

        return (new File(this.getIssueToolsDir(issueId) + File.separator + fileName));

    }

    @Override
    public File getVocalNotesDir(Object issueId) {

        final File vocalNotesDir = new File(this.getIssueDir(issueId) + File.separator + VOCALNOTES_FOLDER_NAME);
        if (!vocalNotesDir.exists()) {
            vocalNotesDir.mkdir();
        }
        return vocalNotesDir;

    }

    @Override
    public File getVocalNoteFile(Object issueId, String fileName) {

        return (new File(this.getVocalNotesDir(issueId) + File.separator + fileName));

    }

    @Override
    public File getScreencapturesDir(Object issueId) {

        final File screencapturesDir = new File(this.getIssueDir(issueId) + File.separator + SCREENCAPTURES_FOLDER_NAME);
        if (!screencapturesDir.exists()) {
            screencapturesDir.mkdir();
        }
        return screencapturesDir;

    }

    @Override
    public File getScreencapturesFile(Object issueId, String fileName) {

        return (new File(this.getScreencapturesDir(issueId) + File.separator + fileName));

    }

    @Override
    public File getDigitestReportDir(Object issueId) {

        // Created with mkdirs under the issue folder, like the other per-issue subfolders.
        final File digitestDir = new File(this.getIssueDir(issueId) + File.separator + DIGITESTS_FOLDER_NAME);
        if (!digitestDir.exists()) {
            digitestDir.mkdirs();
        }
        return digitestDir;
    }

    @Override
    public File getDigitestReportFile(Object issueId, String fileName) {

        return new File(this.getDigitestReportDir(issueId) + File.separator + fileName);
    }

    @Override
    public boolean setDownloadedFlag(Object issueId) {
        // createNewFile returns false when the flag already exists, but that result is ignored, so
        // this returns true unless an IOException is thrown.
        final File flag = new File(this.getIssueDir(issueId) + File.separator + DOWNLOADED_FLAG_FILE_NAME);
        boolean created = false;
        try {
            flag.createNewFile();
            created = true;
        } catch (final IOException e) {
            // FIXME please log the error
        }
        return created;
    }

    @Override
    public File getNotebooksDir() {
        // The notebooks folder is shared by all issues and sits under the base files folder.
        final File digitestDir = new File(this.getBaseFileDir() + File.separator + NOTEBOOKS_FOLDER_NAME);
        if (!digitestDir.exists()) {
            digitestDir.mkdirs();
        }
        return digitestDir;
    }

    /**
     * Get User photo dir.
     * 
     * @return
     */
    @Override
    public File getUserPhotoDir() {
        // The user id names the subfolder. String concatenation turns a null id into a folder
        // named null.
        final String userId = VPApplication.getInstance().getUserId_2();
        final File digitestDir = new File(this.getBaseFileDir() + File.separator + USER_PHOTO_FOLDER_NAME + File.separator + userId);
        if (!digitestDir.exists()) {
            digitestDir.mkdirs();
        }
        return digitestDir;
    }

    @Override
    public File getNotebookSubdir(String dirName) {
        // The subfolder name is joined as given, so a name containing separators creates nested
        // folders through mkdirs.
        final File subdir = new File(this.getNotebooksDir() + File.separator + dirName);
        if (!subdir.exists()) {
            subdir.mkdirs();
        }
        return subdir;
    }

    @Override
    public boolean resetDownloadedFlag(Object issueId) {
        // Returns whether the flag still exists after the delete, so false means the issue is no
        // longer marked. A flag that was already missing also gives false.
        final File flag = new File(this.getIssueDir(issueId) + File.separator + DOWNLOADED_FLAG_FILE_NAME);
        flag.delete();
        return flag.exists();
    }

    @Override
    public boolean setCanReadFlag(Object issueId) {
        // Same creation rule as the downloaded flag: true unless createNewFile throws.
        final File flag = new File(this.getIssueDir(issueId) + File.separator + CANREAD_FLAG_FILE_NAME);
        boolean created = false;
        try {
            flag.createNewFile();
            created = true;
        } catch (final IOException e) {
            // FIXME please log the error
        }
        return created;
    }

    @Override
    public boolean resetCanReadFlag(Object issueId) {
        final File flag = new File(this.getIssueDir(issueId) + File.separator + CANREAD_FLAG_FILE_NAME);
        flag.delete();
        return flag.exists();
    }

    @Override
    public boolean isIssueReadable(Object id) {
        // Only the presence of the flag file is checked, not the issue's content.
        final File flag = new File(this.getIssueDir(id) + File.separator + CANREAD_FLAG_FILE_NAME);
        return flag.exists();
    }

    @Override
    public boolean isIssueDownloaded(Object issueId) {
        final File flag = new File(this.getIssueDir(issueId) + File.separator + DOWNLOADED_FLAG_FILE_NAME);
        return flag.exists();
    }

    @Override
    public boolean deleteIssue(Object issueId) {

        final IIssueDataSource dataSource = IssueDataSource.getInstance();
        // For each page, its pdf and its 15 and 30 rasters are deleted only when the application
        // data source reports the page as not bound. Files of bound pages are kept.
        final List<IPage> pages = dataSource.getPages(issueId);
        for (final IPage p : pages) {

            // check if the page is binded before dropping the related files
            final boolean isBinded = mAppDataSource.isPageBinded(p.getId());

            if (!isBinded) {

                final File pdf = this.getIssuePdfPage(issueId, p.getPosition());
                if (pdf.exists()) {
                    pdf.delete();
                }
                if (!isBinded) {

                    final File raster30 = this.getIssuePageRaster(issueId, "30", p.getPosition());
                    if (raster30.exists()) {
                        raster30.delete();
                    }
                    final File raster15 = this.getIssuePageRaster(issueId, "15", p.getPosition());
                    if (raster15.exists() && !isBinded) {
                        raster15.delete();
                    }
                }
            }
        }

        // remove issue bookmarks
        mAppDataSource.deleteAllBookmarks((Long) issueId);

        // remove issue notes
        mAppDataSource.deleteAllNotes((Long) issueId);

        // remove issue highlights
        mAppDataSource.deleteAllHighlights((Long) issueId);

        // remove issue paths
        mAppDataSource.deleteAllPaths((Long) issueId);

        // Annotations are removed from the data source before any folders. Extras, articles and
        // the marker rasters folder are then deleted with their content. Each getter first
        // recreates its folder if missing, and deleteRecursive then removes it.
        FileManager.deleteRecursive(this.getIssueExtrasDir(issueId));
        FileManager.deleteRecursive(this.getIssueArticlesDir(issueId));
        FileManager.deleteRecursive(this.getIssueRastersDir(issueId, "marker"));

        // Only the terms database is deleted. The issue descriptor database, the remaining rasters
        // and the issue folder itself stay.
        this.getIssueTermsDatabase(issueId).delete();

        // All three flags are cleared, so the issue then reads as neither downloaded, previewed
        // nor readable.
        this.resetDownloadedFlag(issueId);
        this.resetPreviewDownloadedFlag(issueId);
        this.resetCanReadFlag(issueId);

        // The extras database getters build a new File and never return null. The exists check
        // skips deleting a missing file.
        File db = this.getDownloadableExtrasDatabase(issueId);

        if (db != null && db.exists()) {
            db.delete();
        }

        db = this.getDownloadedExtrasDatabase(issueId);

        if (db != null && db.exists()) {
            db.delete();
        }

        // Returns true whenever the end is reached. The results of the individual deletes are not
        // checked.
        return true;

    }

    /**
     * Unzip a file and delete it afterwards
     * 
     * @param zip
     *            The zip file
     * @param destination
     *            The destination folder
     */
    @Override
    public void unzip(File zip, File destination) {
        // This overload always deletes the archive after extraction.
        this.unzip(zip, destination, true);
    }

    /**
     * Unzip a file and eventually delete it after unzip.
     * 
     * @param zipFile
     *            The zip file
     * @param destinationFile
     *            The destination folder
     * @param deleteZipFile
     *            Whether the zip file is deleted afterwards
     */
    @Override
    public void unzip(File zipFile, File destinationFile, boolean deleteZipFile) {
        try {

            log.debug("Starting unzip for: " + zipFile + "to: " + destinationFile);

            // Entries are read one after another through a buffered stream and copied in 1024-byte
            // chunks.
            InputStream is = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

            ZipEntry ze;

            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                // Canonical paths resolve .. segments, so an entry such as ../x lands outside the
                // destination and fails the prefix test. Appending the separator keeps a sibling
                // folder such as /dest2 from passing as /dest.
                String filename = ze.getName();

                // skip entries that would be written outside the destination folder
                if (!new File(destinationFile, filename).getCanonicalPath()
                        .startsWith(destinationFile.getCanonicalPath() + File.separator)) {
                    log.warn("skipping zip entry outside destination: %s", filename);
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {

                    // Directory entries only create folders. Archives that leave them out are
                    // covered by the parent-folder creation below.
                    File fmd = new File(destinationFile, filename);
                    fmd.mkdirs();
                    continue;
                }

                File file = new File(destinationFile, filename);
                log.debug("Current entry path: " + file);

                // retrieve parent folder from entry path
                final File fileParent = file.getParentFile();

                log.debug("Current entry parent path: " + fileParent);

                // if parent is not null and  folder does not exists then create
                if (fileParent != null && !fileParent.exists()) {
                    fileParent.mkdirs();
                }

                // Opening the stream truncates any existing file of that name, so a repeated
                // extraction overwrites the earlier files.
                FileOutputStream fout = new FileOutputStream(new File(destinationFile, filename));

                // read returns -1 at the end of the current entry, not at the end of the archive,
                // so the outer loop then moves to the next entry.
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                // A ZipException while closing an entry is logged, and the loop continues with the
                // next entry instead of abandoning the archive.
                try {
                    // close current entry
                    zis.closeEntry();
                } catch (ZipException zipE) {
                    // avoid to crash
                    log.warn("unable to close current zip entry " + "Name:%s Method:%s isDirectory: %s", ze.getName(), ze.getMethod(),
                            ze.isDirectory());
                    zipE.printStackTrace();
                }
                fout.close();

            }

            // close zip stream
            zis.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            // Runs in finally, so with deleteZipFile true the archive is removed even when
            // extraction failed midway.
            if (deleteZipFile) {
                log.debug("deleting " + zipFile + " file...");
                boolean deleted = zipFile.delete();
                log.debug("..." + deleted);
            }
        }
    }

    @Override
    public boolean setPreviewDownloadedFlag(Object issueId) {
        // Same creation rule as the other flags: true unless createNewFile throws.
        final File flag = new File(this.getIssueDir(issueId) + File.separator + PREVIEW_DOWNLOADED_FLAG_FILE_NAME);
        boolean created = false;
        try {
            flag.createNewFile();
            created = true;
        } catch (final IOException e) {
            // FIXME please log the error
        }
        return created;
    }

    @Override
    public boolean resetPreviewDownloadedFlag(Object issueId) {
        final File flag = new File(this.getIssueDir(issueId) + File.separator + PREVIEW_DOWNLOADED_FLAG_FILE_NAME);
        flag.delete();
        return flag.exists();
    }

    @Override
    public boolean isIssuePreviewed(Object issueId) {
        // Presence of the preview flag file alone decides the result.
        final File flag = new File(this.getIssueDir(issueId) + File.separator + PREVIEW_DOWNLOADED_FLAG_FILE_NAME);
        return flag.exists();
    }

    /**
     * ----------------------------------------------- PRIvate stuff
     * -----------------------------------------------
     */

    /*
     * Recursively moves resources from given file path to another one
     */
    private void recursiveMove(File from, File to, Long issueId) throws IOException {

        // Moves the children of from into to. from itself is never deleted, only subfolders it has
        // emptied. Plain files are handed to VPFileUtils.move with the target folder. Subfolders
        // that are protected for this issue are skipped. Others are recreated under to, filled
        // recursively and then deleted. File.delete fails on a folder that still holds skipped
        // content, so such a folder stays.
        log.info("recursiveMove from:" + from + " to: " + to);
        if (!to.exists()) {
            to.mkdirs();
        }
        // listFiles returns null when from is not a readable folder, so the move then does nothing
        // beyond creating to.
        File[] files = from.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isDirectory()) {
                    log.info("Move:" + from + " to " + to);
                    VPFileUtils.move(f, to);
                } else {
                    if (this.checkIfDirIsProtectedDir(f, issueId)) {
                        continue;
                    }
                    File dst = new File(to + File.separator + f.getName());
                    if (!dst.exists()) {
                        dst.mkdir();
                    }
                    this.recursiveMove(f, dst, issueId);
                    log.info("delete old dir: " + f);
                    f.delete();
                }
            }
        }

    }

    /*
     * Recursively moves resources from given file path to another one with respect to a IDs list of issue
     */
    private void recursiveMove(File from, File to, List<Long> issueIds) throws IOException {

        // Same walk as the single-issue variant, but protection is checked against the configured
        // per-issue locations of every listed issue.
        log.info("recursiveMove from:" + from + " to: " + to);
        if (!to.exists()) {
            to.mkdirs();
        }
        File[] files = from.listFiles();
        if (files != null) {
            for (File f : from.listFiles()) {
                if (!f.isDirectory()) {
                    log.info("Move:" + from + " to " + to);
                    VPFileUtils.move(f, to);
                } else {
                    if (this.checkIfDirIsProtectedDir(f, issueIds)) {
                        continue;
                    }
                    File dst = new File(to + File.separator + f.getName());
                    if (!dst.exists()) {
                        dst.mkdir();
                    }
                    this.recursiveMove(f, dst, issueIds);
                    log.info("delete old dir: " + f);
                    f.delete();
                }
            }
        }

    }

    /**
     * True when dir is one of the current shared working folders or, with a non-null id, one of
     * that issue's current folders, the 15 and 30 raster folders included. For example, while
     * issue 42's folder <files>/42 is moved, the subfolder <files>/42/pdf matches the pdf template
     * and is left for the pdf branch of update. The fields are already resolved, so replaceRootDir
     * leaves them unchanged before the id is formatted in.
     */
    private boolean checkIfDirIsProtectedDir(File dir, Long issueId) {

        boolean result = false;

        String dirPath = dir.getAbsolutePath();

        if (dirPath.equals(this.baseFilesDir.getAbsolutePath()) || dirPath.equals(this.databasesDir.getAbsolutePath())
                || dirPath.equals(this.cacheDir.getAbsolutePath()) || (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueArticlesDir), issueId.toString())))
                || (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueDatabasesDir), issueId.toString()))) || (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueDir), issueId.toString())))
                || (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueExternalDir), issueId.toString()))) || (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueRastersDir), issueId.toString(), "15")))
                || (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueRastersDir), issueId.toString(), "30"))) || (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issuePdfDir), issueId.toString())))
                || (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueExtrasDir), issueId.toString())))) {
            result = true;
        }

        return result;
    }

    /**
     * Shared working folders are checked first. After that, each id is tried against the
     * configured templates, and the loop stops at the first match. For example, with issueDir
     * configured as {INTERNAL}/issues/%1$s and id 42, moving the base folder skips
     * <files>/issues/42, which has already been filled by the per-issue step.
     */
    private boolean checkIfDirIsProtectedDir(File dir, List<Long> issueIds) {

        boolean result = false;

        String dirPath = dir.getAbsolutePath();

        if (dirPath.equals(this.baseFilesDir.getAbsolutePath()) || dirPath.equals(this.databasesDir.getAbsolutePath()) || dirPath.equals(this.cacheDir.getAbsolutePath())) {
            result = true;
        } else {

            for (Long id : issueIds) {
                if (dirPath.equals(String.format(this.replaceRootDir(this.issueDatabasesDirFromVpConfiguration), String.valueOf(id))) || dirPath.equals(String.format(this.replaceRootDir(this.issueDirFromVpConfiguration), String.valueOf(id)))
                        || dirPath.equals(String.format(this.replaceRootDir(this.issueExternalDirFromVpConfiguration), String.valueOf(id))) || dirPath.equals(String.format(this.replaceRootDir(this.issueRastersDirFromVpConfiguration), String.valueOf(id), "15"))
                        || dirPath.equals(String.format(this.replaceRootDir(this.issueRastersDirFromVpConfiguration), String.valueOf(id), "30")) || dirPath.equals(String.format(this.replaceRootDir(this.issuePdfDirFromVpConfiguration), String.valueOf(id)))
                        || dirPath.equals(String.format(this.replaceRootDir(this.issueExtrasDirFromVpConfiguration), String.valueOf(id))) || dirPath.equals(String.format(this.replaceRootDir(this.issueArticlesDirFromVpConfiguration), String.valueOf(id)))) {
                    result = true;
                    break;
                }
            }

        }

        return result;
    }

    /**
     * Recursively delete data
     */
    public static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted before their folder because File.delete removes only empty folders.
        // A null argument does nothing.
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    FileManager.deleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }
    }

    @Override
    public String getPaddedPageString(int position) {
        // Uses the pdf format with an empty extension, e.g. position 5 gives 005 with the default
        // format.
        return String.format(this.pdfStringFormat, position, "");
    }

    @Override
    public File getRootBannerDir() {
        // The resolved banner root is used as is, with no id formatted in, and is created if
        // missing.
        final File bannerRootDir = new File(this.bannerRootDir);

        if (!bannerRootDir.exists()) {
            bannerRootDir.mkdirs();
        }

        log.debug(bannerRootDir.toString());
        return bannerRootDir;
    }

    @Override
    public File getBannerDescriptorFile(boolean oldFile) {
        // Returns descriptor.json, or descriptor.json.old when oldFile is true, in the banner
        // root.
        return new File(this.getRootBannerDir() + File.separator + "descriptor.json" + (oldFile ? ".old" : ""));
    }

    @Override
    public File getBannerFile(String bannerSetName, IBanner banner, BannerOrientation orientation, DeviceType deviceType) {

        // One folder per banner set and position name, created if missing.
        File bannerDir = new File(this.getRootBannerDir() + File.separator + bannerSetName + File.separator + banner.getPosition().getName());
        if (!bannerDir.exists()) {
            bannerDir.mkdirs();
        }

        File bannerFile;
        // Uses the definition's file name when it is non-empty, otherwise the position name. Then
        // come a hyphen, the orientation name, the device suffix, a dot and the type. For example,
        // file name promo, orientation name land, an empty suffix and type png give
        // promo-land.png.
        if (banner.getDefinition() != null && banner.getDefinition().getFileName() != null && banner.getDefinition().getFileName().length() > 0) {
            bannerFile = new File(bannerDir.getAbsolutePath() + File.separator + banner.getDefinition().getFileName() + "-" + orientation.getName() + deviceType.getSuffix() + "."
                    + banner.getType());
        } else {
            bannerFile = new File(bannerDir.getAbsolutePath() + File.separator + banner.getPosition().getName() + "-" + orientation.getName() + deviceType.getSuffix() + "." + banner.getType());
        }

        return bannerFile;

    }

    /**
     * Callback that update calls once when it ends, whether the moves succeeded or an IOException
     * was caught.
     */
    public interface OnFinishUpdateListener {
        public void onFinish();
    }

}
