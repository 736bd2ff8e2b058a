/*
 * Resolves CSS-style font family names to Android Typeface objects for painting text, and loads
 * custom fonts at runtime. getTypeface looks in the page and app font maps first, then in bundled
 * asset fonts, then in the platform's system font map. Each hit is restyled by weight and italic;
 * on API 28+ the results are memoized in an LRU keyed by a per-source token that holds the source
 * only weakly. loadFontFaceFast fills a caller-owned family-to-Typeface map from one of three
 * sources: an HTTP download cached on disk, a base64 data URI written to the cache directory, or a
 * resolved local or asset path. It then announces the family on two shared flows and to registered
 * listeners.
 */
package io.dcloud.uniappxv.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.util.Base64
import android.util.LruCache
import io.dcloud.uniappxv.AppRuntime
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniResource
import io.dcloud.uniappxv.runtime.NativeLoadFontFaceFail
import io.dcloud.uniappxv.runtime.NativeLoadFontFaceOptions
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * All state is process-wide: the typeface caches serve every app and page, while loaded-font
 * records are kept apart only by the appId in their keys.
 */
object TypefaceManager {

    /**
     * Capacity of the styled-typeface LRU; an entry evicted past 32 is rebuilt on its next lookup.
     */
    private const val STYLED_TYPEFACE_CACHE_SIZE = 32
    /**
     * Tried in order by getInternalBaseTypeface; when both files exist, the .otf result replaces
     * the .ttf one because the loop does not stop at the first hit.
     */
    private val FONT_EXTENSIONS = arrayOf(".ttf", ".otf")
    /**
     * Created on the first HTTP font download only.
     */
    private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

    /**
     * Base typefaces from bundled assets, keyed by exact family name and filled at most once per
     * family under this map's monitor.
     */
    private val mInternalFontCache = ConcurrentHashMap<String, Typeface>()
    /**
     * Family names served from bundled assets; getTypeface checks it only after page and app fonts
     * miss, with a case-sensitive match.
     */
    private val mInternalFonts = mutableListOf<String>("uni-icon")
    /**
     * Family name to file path of the most recently loaded font; the key has no appId, so apps
     * loading the same family share an entry.
     */
    val mFontPathCache: MutableMap<String, String> = ConcurrentHashMap()

    // Reads the platform's hidden system font map via reflection.
    private val mSystemFontMap: Map<String, Typeface>? by lazy {
        // Evaluated once; if the field is missing or inaccessible the exception is printed and the
        // map stays null, so every system-font lookup then returns null.
        var map: Any? = null
        try {
            val field = Typeface::class.java.getDeclaredField("sSystemFontMap")
            field.isAccessible = true
            map = field.get(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        @Suppress("UNCHECKED_CAST")
        map as Map<String, Typeface>?
    }

    /**
     * Carries family names whose font just became usable so text can be laid out again; replay = 1
     * gives late collectors the latest family.
     */
    val fontFamilyEvent = MutableSharedFlow<String>(
        replay = 1,
        extraBufferCapacity = 1,
    )

    /**
     * Carries loaded-font records; the buffer of 16 lets tryEmit succeed for bursts before
     * notifyFontLoaded falls back to a suspending emit.
     */
    val fontLoadedEvent = MutableSharedFlow<LoadedFontFace>(
        replay = 1,
        extraBufferCapacity = 16,
    )

    /**
     * Keyed by loadedFontKey, so "Foo" and "foo" in app 3 share the key "3:foo" and the later load
     * replaces the earlier record.
     */
    private val mLoadedFonts = ConcurrentHashMap<String, LoadedFontFace>()
    /**
     * Copy-on-write so notifyFontLoaded can iterate while listeners add or remove themselves.
     */
    private val fontLoadedListeners = CopyOnWriteArraySet<(LoadedFontFace) -> Unit>()
    /**
     * SupervisorJob keeps one failed emit coroutine from cancelling the others launched here.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val styledTypefaceCache = LruCache<StyledTypefaceKey, Typeface>(STYLED_TYPEFACE_CACHE_SIZE)
    /**
     * Weak keys let a source Typeface be collected; the token value refers back to it only through
     * a WeakReference, so the entry does not keep it alive.
     */
    private val styledTypefaceSourceTokens = WeakHashMap<Typeface, StyledTypefaceSourceToken>()
    /**
     * One lock guards the LRU, the token map and the id counter together.
     */
    private val styledTypefaceCacheLock = Any()
    /**
     * Incremented only under styledTypefaceCacheLock, so token ids are unique and never reused.
     */
    private var nextStyledTypefaceSourceId = 1L

    /**
     * With a family, the result comes from getTypeface and may be null when nothing matches;
     * without one, the paint's current typeface is restyled.
     */
    fun apply(paint: Paint, style: Int, weight: Int, family: String?, appId: Int, pageId: Int) {
        var typeface: Typeface? = paint.typeface ?: Typeface.defaultFromStyle(Typeface.NORMAL)
        // Clears a 'wght' axis left by an earlier restyle so it does not carry over onto the new
        // default typeface.
        if (family == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && paint.fontVariationSettings != null) {
            paint.fontVariationSettings = null
        }
        if (family != null) {
            typeface = getTypeface(family,  weight, style, appId, pageId)
        } else if (typeface != null) {
            typeface = createStyledTypeface(typeface, weight, style, useDefaultFontVariationFallback = true)
        }
        paint.setTypeface(typeface)
    }

    /**
     * A path beginning with UniResource.ASSET_PATH or "/android_asset/" is loaded from APK assets
     * with that prefix stripped (15 is the length of "/android_asset/", so
     * "/android_asset/fonts/a.ttf" becomes "fonts/a.ttf"). Any other path is read as a file, and
     * any exception yields null.
     */
    fun createTypeface(path: String?): Typeface? {
        if (path == null) {
            return null
        }
        return try {
            when {
                path.startsWith(UniResource.ASSET_PATH) -> {
                    Typeface.createFromAsset(HostEngine.application.assets, path.substring(UniResource.ASSET_PATH.length))
                }

                path.startsWith("/android_asset/") -> {
                    Typeface.createFromAsset(HostEngine.application.assets, path.substring(15))
                }

                else -> {
                    Typeface.createFromFile(path)
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    fun findLoadedFontFace(appId: Int, family: String): LoadedFontFace? {
        return mLoadedFonts[loadedFontKey(appId, family)]
    }

    /**
     * Linear scan over every app's records, returning a fresh list that later loads do not change.
     */
    fun getLoadedFontFaces(appId: Int): List<LoadedFontFace> {
        val loadedFonts = mutableListOf<LoadedFontFace>()
        mLoadedFonts.values.forEach {
            if (it.appId == appId) {
                loadedFonts.add(it)
            }
        }
        return loadedFonts
    }

    fun getTypeface(familyName: String, weight: Int, style: Int, appId: Int, pageId: Int): Typeface? {
        var result : Typeface?
        var providerTypeface : Typeface?
        val app = HostEngine.findAppById(appId)
        if (app != null) {
            val page = app.pageManager.pagesById[pageId]
            if (page != null) {
                // A family present with a null value, as during a pending download, still enters
                // this branch and falls through to lazyMap or the default normal typeface.
                if (page.fontsMap.value.containsKey(familyName) || app.lazyMap.value.containsKey(familyName)) {
                    providerTypeface = page.fontsMap.value.get(familyName) ?: app.lazyMap.value.get(familyName) ?: Typeface.defaultFromStyle(Typeface.NORMAL)
                    result = createStyledTypeface(providerTypeface, weight, style, useDefaultFontVariationFallback = false)
                    return result
                }
            }
        }
        if (mInternalFonts.contains(familyName)) {
            result = getInternalTypeface(familyName, weight, style)
            return result
        }
        // Before API 28 the weight-and-italic Typeface.create overload is not available, so the
        // family is recreated by name with bold and italic flags only.
        if (mSystemFontMap != null && mSystemFontMap!!.containsKey(familyName)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                result = mSystemFontMap?.get(familyName)?.let {
                    createStyledTypeface(it, weight, style, useDefaultFontVariationFallback = false)
                }
                return result
            }
            return Typeface.create(familyName, mergeStyle(weight, style))
        }
        // Null means no source knows the family; apply passes it to setTypeface as is.
        return null
    }

    /**
     * Converts the result into the options callbacks: complete always follows success or fail, and
     * a missing code or message becomes -1 or "loadFontFace:fail".
     */
    internal fun loadFontFaceImpl(app: AppRuntime, options: NativeLoadFontFaceOptions, fonts: MutableMap<String, Typeface?>) {
        val family = options.family
        val source = options.source
        loadFontFaceFast(app, family, source, fonts) { result ->
            if (result.success) {
                options.success?.invoke(null)
                options.complete?.invoke(null)
            } else {
                val fail = NativeLoadFontFaceFail(
                    errCode = result.errCode ?: -1,
                    errMsg = result.errMsg ?: "loadFontFace:fail",
                )
                options.fail?.invoke(fail)
                options.complete?.invoke(fail)
            }
        }
    }

    /**
     * Dispatches on the source kind. The callback runs synchronously for local sources and cached
     * files, and on the OkHttp callback thread after a download.
     */
    internal fun loadFontFaceFast(
        app: AppRuntime,
        family: String?,
        source: String?,
        fonts: MutableMap<String, Typeface?>,
        callback: (LoadFontFaceResult) -> Unit,
    ) {
        if (family == null) {
            callback(LoadFontFaceResult(success = false, errCode = 100001, errMsg = "loadFontFace:fail, family is null"))
            return
        }
        if (source == null) {
            callback(LoadFontFaceResult(success = false, errCode = 100002, errMsg = "loadFontFace:fail, source is null"))
            return
        }
        // Case-insensitive, so both http and https URLs take the download path.
        if (source.startsWith("http", ignoreCase = true)) {
            val fileName = "${source.hashCode()}${source.substring(source.lastIndexOf("/") + 1)}"
            val fontPath = "${HostEngine.application.cacheDir}/uni-font/$fileName"
            val fontFile = File(fontPath)
            // A non-empty cached file skips the network; if it cannot be parsed it is deleted and
            // downloaded again below.
            if (fontFile.exists() && fontFile.length() > 0L) {
                try {
                    fonts[family] = Typeface.createFromFile(fontFile)
                    mFontPathCache[family] = fontPath
                    notifyTextLayout(family)
                    notifyFontLoaded(app.id, family, fontPath)
                    callback(LoadFontFaceResult(success = true))
                    return
                } catch (e: Exception) {
                    fontFile.delete()
                }
            }
            // containsKey tells a pending download (null value) apart from a finished load
            // (non-null value).
            if (fonts.containsKey(family)) {
                // A null entry marks a download that is still in progress.
                if (fonts[family] == null) {
                    callback(
                        LoadFontFaceResult(
                            success = false,
                            errCode = 300001,
                            errMsg = "loadFontFace:fail, same source task is loading",
                        )
                    )
                } else {
                    // Re-announces an already loaded font so collectors and listeners registered
                    // since then learn its path.
                    val loadedFont = findLoadedFontFace(app.id, family)
                    if (loadedFont != null) {
                        notifyFontLoaded(app.id, family, loadedFont.path)
                    } else {
                        mFontPathCache[family]?.let { notifyFontLoaded(app.id, family, it) }
                    }
                    callback(LoadFontFaceResult(success = true))
                }
                return
            }
            // Sets the in-progress marker before the request so a second call for the same family
            // fails with 300001 instead of downloading twice.
            fonts[family] = null
            downloadFile(source, fontFile) { isSuccess ->
                if (isSuccess) {
                    try {
                        fonts[family] = Typeface.createFromFile(fontFile)
                        mFontPathCache[family] = fontPath
                        notifyTextLayout(family)
                        notifyFontLoaded(app.id, family, fontPath)
                        callback(LoadFontFaceResult(success = true))
                    } catch (e: Exception) {
                        // Removing the marker on either failure lets a later call for this family
                        // retry the download.
                        fonts.remove(family)
                        fontFile.delete()
                        callback(LoadFontFaceResult(success = false, errCode = 300003, errMsg = "loadFontFace:fail, create font from file fail"))
                    }
                } else {
                    fonts.remove(family)
                    callback(LoadFontFaceResult(success = false, errCode = 300002, errMsg = "loadFontFace:fail, download fail"))
                }
            }
            return
        }
        // For non-HTTP sources any existing entry, whatever its value, is reported as success
        // without reloading.
        if (fonts.containsKey(family)) {
            val loadedFont = findLoadedFontFace(app.id, family)
            if (loadedFont != null) {
                notifyFontLoaded(app.id, family, loadedFont.path)
            } else {
                mFontPathCache[family]?.let { notifyFontLoaded(app.id, family, it) }
            }
            callback(LoadFontFaceResult(success = true))
            return
        }
        val fontPath = try {
            // The payload after the first comma is decoded; with no comma, indexOf gives -1, so
            // the whole string is decoded, and malformed base64 throws into the catch below.
            if (source.startsWith("data:font")) {
                val fontPath = "${HostEngine.application.cacheDir}/uni-font/$family"
                val fontFile = File(fontPath)
                // The family becomes the file name, so a family such as "../x" resolves outside
                // uni-font and is rejected; the trailing separator stops a sibling like
                // "uni-font2" from passing as inside.
                if (!isInsideDirectory(File(HostEngine.application.cacheDir, "uni-font"), fontFile)) {
                    throw IOException("font path is outside the font cache directory")
                }
                if (fontFile.exists()) {
                    fontFile.delete()
                }
                if (fontFile.parentFile?.exists() == false) {
                    fontFile.parentFile?.mkdirs()
                }
                fontFile.outputStream().use {
                    val decodeBytes = Base64.decode(source.substring(source.indexOf(",") + 1), Base64.DEFAULT)
                    it.write(decodeBytes)
                }
                fonts[family] = Typeface.createFromFile(fontPath)
                mFontPathCache[family] = fontPath
                fontPath
            } else {
                // Other sources are resolved by the app environment; the path and typeface are
                // stored before the null check, and a null typeface is turned into an exception.
                val uniResource = app.environment
                var fullPath = uniResource.resolveUrl(source, false).also {
                    mFontPathCache[family] = it
                    fonts[family] = createTypeface(it)
                }
                if (fonts[family] != null) {
                    fullPath
                } else {
                    throw IOException("create typeface from path failed")
                }
            }
        } catch (e: Exception) {
            // Every local failure is reported as 200001 and the family's entry is removed so a
            // later call can try again.
            e.printStackTrace()
            fonts.remove(family)
            callback(LoadFontFaceResult(success = false, errCode = 200001, errMsg = "loadFontFace:fail, local font not found"))
            return
        }
        notifyTextLayout(family)
        notifyFontLoaded(app.id, family, fontPath)
        callback(LoadFontFaceResult(success = true))
    }

    /**
     * Listeners are called synchronously from notifyFontLoaded on whichever thread finished the
     * load.
     */
    fun addFontLoadedListener(listener: (LoadedFontFace) -> Unit) {
        fontLoadedListeners.add(listener)
    }

    fun removeFontLoadedListener(listener: (LoadedFontFace) -> Unit) {
        fontLoadedListeners.remove(listener)
    }

    internal fun getSystemTypeface(familyName: String): Typeface? {
        val systemFontMap = mSystemFontMap
        return systemFontMap?.get(familyName)
    }

    internal fun getInternalTypeface(familyName: String, weight: Int, style: Int): Typeface? {
        val baseTypeface = getInternalBaseTypeface(familyName) ?: return null
        return createStyledTypeface(baseTypeface, weight, style, useDefaultFontVariationFallback = false)
    }

    /**
     * Streams the body into a temp file in the target's directory and renames it, so destFile
     * never holds partial content. The callback gets true only after the rename succeeds; non-2xx
     * responses, a missing body and any exception give false.
     */
    private fun downloadFile(source: String, destFile: File, callback: (Boolean) -> Unit) {
        val request: Request = Request.Builder().url(source).header("User-agent", HostEngine.defaultUerAgent).build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(false)
            }

            override fun onResponse(call: Call, response: Response) {
                var success = false
                try {
                    response.use {
                        val body = it.body
                        if (it.isSuccessful && body != null) {
                            destFile.parentFile?.mkdirs()
                            // Same directory as destFile, so the rename stays within one
                            // filesystem.
                            val tempFile = File.createTempFile("font", ".tmp", destFile.parentFile)
                            try {
                                tempFile.outputStream().use { output -> body.byteStream().copyTo(output) }
                                success = tempFile.renameTo(destFile)
                            } finally {
                                if (!success) {
                                    tempFile.delete()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                }
                callback(success)
            }
        })
    }

    /**
     * Checks the map lock-free, then rechecks under the monitor so two threads do not both load
     * the same asset font.
     */
    private fun getInternalBaseTypeface(familyName: String): Typeface? {
        val existed = mInternalFontCache[familyName]
        if (existed != null) {
            return existed
        }
        synchronized(mInternalFontCache) {
            val cached = mInternalFontCache[familyName]
            if (cached != null) {
                return cached
            }
            var typeface: Typeface? = null
            for (ext in FONT_EXTENSIONS) {
                val assetPath = "uni-app-x/fonts/$familyName$ext"
                // A missing asset throws and is ignored, leaving typeface as the last successful
                // attempt.
                try {
                    typeface = Typeface.createFromAsset(HostEngine.application.assets, assetPath)
                } catch (_: Exception) {
                }
            }
            // Misses are not cached, so each call for an unknown family tries the assets again.
            if (typeface != null) {
                mInternalFontCache[familyName] = typeface
            }
            return typeface
        }
    }

    /**
     * Stores the record before emitting, so findLoadedFontFace already sees it when collectors and
     * listeners run; a throwing listener is printed and does not stop the rest.
     */
    private fun notifyFontLoaded(appId: Int, family: String, path: String) {
        val loadedFont = LoadedFontFace(appId, family, path)
        mLoadedFonts[loadedFontKey(appId, family)] = loadedFont
        // tryEmit fails only when the buffer is full behind slow collectors; then a coroutine
        // suspends until the event is delivered.
        if (!fontLoadedEvent.tryEmit(loadedFont)) {
            scope.launch {
                fontLoadedEvent.emit(loadedFont)
            }
        }
        fontLoadedListeners.forEach { listener ->
            try {
                listener(loadedFont)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Compares canonical paths, so "a/../b" and symlinks are resolved before the prefix test.
     */
    private fun isInsideDirectory(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalPath
        val filePath = file.canonicalPath
        return filePath.startsWith(basePath + File.separator)
    }

    private fun loadedFontKey(appId: Int, family: String): String {
        return "$appId:${normalizeFamily(family)}"
    }

    private fun notifyTextLayout(family: String) {
        // Same fallback as for fontLoadedEvent: a non-suspending emit first, then a launched
        // coroutine if the buffer is full.
        if (!fontFamilyEvent.tryEmit(family)) {
            scope.launch {
                fontFamilyEvent.emit(family)
            }
        }
    }

    private fun normalizeFamily(family: String): String {
        return family.lowercase(Locale.ROOT)
    }

    /**
     * On API 28+ the numeric weight goes through the cache; older APIs collapse the weight to bold
     * or normal flags via mergeStyle.
     */
    private fun createStyledTypeface(
        source: Typeface,
        weight: Int,
        style: Int,
        useDefaultFontVariationFallback: Boolean,
    ): Typeface {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            resolveStyledTypeface(
                source = source,
                weight = normalizeWeight(weight),
                italic = style == Typeface.ITALIC,
                useDefaultFontVariationFallback = useDefaultFontVariationFallback,
            )
        } else {
            Typeface.create(source, mergeStyle(weight, style))
        }
    }

    private fun resolveStyledTypeface(
        source: Typeface,
        weight: Int,
        italic: Boolean,
        useDefaultFontVariationFallback: Boolean,
    ): Typeface {
        synchronized(styledTypefaceCacheLock) {
            // Gives each source one token, so every weight and italic variant of a source shares
            // that token's id in its cache keys.
            val sourceToken = styledTypefaceSourceTokens.getOrPut(source) {
                StyledTypefaceSourceToken(nextStyledTypefaceSourceId++, source)
            }
            val key = StyledTypefaceKey(
                sourceToken = sourceToken,
                weight = weight,
                italic = italic,
                useDefaultFontVariationFallback = useDefaultFontVariationFallback,
            )
            return styledTypefaceCache[key] ?: run {
                // Sweeps entries whose source has been collected, and only on cache misses.
                removeStaleStyledTypefaceEntries()
                val nextTypeface = Typeface.create(source, weight, italic)
                    .let { staticTypeface ->
                        if (!useDefaultFontVariationFallback) {
                            staticTypeface
                        } else {
                            // A scratch Paint reports the resolved weight. If it already matches,
                            // that typeface is used; otherwise a 'wght' axis is tried, e.g.
                            // "'wght' 500". A font without that axis makes
                            // setFontVariationSettings return false, and the static typeface is
                            // kept.
                            val paint = Paint()
                            paint.typeface = staticTypeface
                            val resolvedTypeface = paint.typeface ?: staticTypeface
                            if (resolvedTypeface.weight == weight) {
                                return@let resolvedTypeface
                            }
                            val axisApplied = paint.setFontVariationSettings("'wght' $weight")
                            val variationTypeface = paint.typeface
                            if (axisApplied && variationTypeface != null) variationTypeface else resolvedTypeface
                        }
                    }
                    .also { if (it != source) styledTypefaceCache.put(key, it) }
                nextTypeface
            }
        }
    }

    private fun removeStaleStyledTypefaceEntries() {
        // Iterates a snapshot so removing keys does not change the collection being walked.
        styledTypefaceCache.snapshot().keys.forEach { key ->
            if (!key.sourceToken.isSourceAlive()) {
                styledTypefaceCache.remove(key)
            }
        }
    }

    /**
     * -1 and NORMAL (0) become 400 and BOLD (1) becomes 700, so literal weights 0 and 1 cannot be
     * requested; 600 passes through unchanged.
     */
    private fun normalizeWeight(weight: Int): Int {
        return when (weight) {
            -1, Typeface.NORMAL -> 400
            Typeface.BOLD -> 700
            else -> weight
        }
    }

    private fun mergeStyle(weight: Int, style: Int): Int {
        // Weight 1 or any weight of 700 or more counts as bold: weight 600 with style 2 gives
        // ITALIC, while 700 with style 2 gives BOLD or ITALIC (3).
        var result = if (weight == Typeface.BOLD || weight >= 700) {
            Typeface.BOLD
        } else {
            Typeface.NORMAL
        }
        if (style == Typeface.ITALIC) {
            result = result or Typeface.ITALIC
        }
        return result
    }

    data class LoadedFontFace(
        val appId: Int,
        val family: String,
        val path: String,
    )

    internal data class LoadFontFaceResult(
        val success: Boolean,
        val errCode: Int? = null,
        val errMsg: String? = null,
    )

    /**
     * Equality follows the token id plus weight, italic and fallback flag, so one source yields
     * separate entries per combination.
     */
    data class StyledTypefaceKey(
        val sourceToken: StyledTypefaceSourceToken,
        val weight: Int,
        val italic: Boolean,
        val useDefaultFontVariationFallback: Boolean,
    )

    /**
     * Equality and hash use only the id, so keys stay comparable and hashable after the source is
     * collected.
     */
    class StyledTypefaceSourceToken(
        private val id: Long,
        source: Typeface,
    ) {
        private val sourceReference = WeakReference(source)

        override fun equals(other: Any?): Boolean {
            return this === other || (other is StyledTypefaceSourceToken && id == other.id)
        }

        override fun hashCode(): Int {
            return id.hashCode()
        }

        fun isSourceAlive(): Boolean = sourceReference.get() != null
    }
}
