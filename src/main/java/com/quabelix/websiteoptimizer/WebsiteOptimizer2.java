/*
 * Walks a source folder tree on its own thread and writes an optimized copy of each file the
 * filter accepts. CSS and JavaScript are minified with YUI Compressor, and HTML pages go through a
 * chain of Jericho passes. Files can also be gzipped, copied or given the source timestamp. run()
 * counts the files and then recurses through processFile. For a page, each enabled pass writes its
 * result to the destination file and reloads it as the Source for the next pass, so later passes
 * see earlier edits. The paused and stopRequested flags are checked before each file or folder,
 * and getters expose progress counters.
 */
package com.quabelix.websiteoptimizer;

import com.quabelix.io.IOUtils;
import com.quabelix.io.LicenseManager;
import com.quabelix.io.LogManager;
import com.quabelix.io.URLUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.GraphicsUtils;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.util.StringUtils;
import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;

import net.htmlparser.jericho.CharStreamSource;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.SourceCompactor;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * A single-use worker: construct it with a Model, start it, and poll the getters; settings are
 * read from the model for each file as it is handled, not once at start.
 */
public final class WebsiteOptimizer2 extends Thread {

    private Model model;
    /**
     * Set once by countFiles before any file is processed, so it stays fixed while processedFiles
     * grows toward it.
     */
    private int totalFiles = 0;
    /**
     * Both flags are volatile because setPaused and requestStop are called from another thread
     * while the worker loop reads them.
     */
    private volatile boolean paused = false;
    private volatile boolean stopRequested = false;
    /**
     * processedFiles counts this run only; totalProcessed is the running count carried over from
     * earlier runs and checked against the usage limit.
     */
    private int processedFiles = 0, totalProcessed;
    /**
     * Summed only for files whose output exists, so the two totals compare the same set of files.
     */
    private long originalBytes, compressedBytes;
    private File sourceDirectory, destinationDirectory, currentFile;
    /**
     * Receives Rhino warnings and errors from the JavaScript compressor and one message per file
     * whose processing threw an IOException.
     */
    private ErrorCollector errors;
    private OptimizerFileFilter fileFilter;
    private LicenseManager licenseManager;
    /**
     * Keyed by the resolved URL; a null size is never served from the cache because a null lookup
     * triggers a fresh read.
     */
    private Map<URL, Dimension> imageSizeCache = new HashMap<>();

    WebsiteOptimizer2(Model model) {
        this.model = model;
        errors = new ErrorCollector();
        licenseManager = LicenseManager.getLicenseManager(model);
        // Taking the larger of the model value and the user preference means that resetting either
        // store alone cannot lower the count.
        totalProcessed = Math.max(model.getIntParam("TotalProcessed", 0),
                Preferences.userNodeForPackage(model.getApp().getClass()).getInt("TotalProcessed", 0));
    }

    /**
     * Optimize and compress all files and sub folders.
     */
    @Override
    public final void run() {
        sourceDirectory = new File(model.getParam("SourceDirectory"));
        fileFilter = new OptimizerFileFilter(model);
        // An empty destination means output is written next to the sources, which is what switches
        // processFile to .min names.
        if (model.getParam("DestinationDirectory").isEmpty()) {
            destinationDirectory = sourceDirectory;
        } else {
            destinationDirectory = new File(model.getParam("DestinationDirectory"));
        }
        if (sourceDirectory.equals(destinationDirectory) && (model.getBoolParam("OptimizeHTML") || model.getBoolParam("ReplaceTokens"))) {
            LogManager.logInfo("Warning: source and destination are the same. HTML files will be overwritten.");
        }
        // Counting happens before processing, so a stop requested during counting makes countFiles
        // return early and processFile return at once.
        totalFiles = countFiles(sourceDirectory);
        try {
            processFile(sourceDirectory);
        } catch (IOException ex) {
            // Should never happen
        } finally {
            // Settings are saved even after a stop or an error, so the TotalProcessed and
            // FreeLimitCloseDisplayed values written during the run persist.
            model.saveSettings();
        }
    }

    /**
     * Ask the process to stop optimizing and compressing.
     */
    public final void requestStop() {
        // Takes effect at the next file or folder, even while paused; the file in progress is
        // finished first.
        stopRequested = true;
    }

// ********************************************************************************
// Properties
// ********************************************************************************        
    public final boolean isPaused() {
        return paused;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

// ********************************************************************************
// Support
// ********************************************************************************            
    private void processFile(File srcFile) throws IOException {
        // Polls every 500 ms; an interrupt is swallowed and just leads to another check, so only
        // requestStop or setPaused(false) ends the wait.
        while (!stopRequested && paused) {
            try {
                sleep(500);
            } catch (InterruptedException ex) {
            }
        }
        if (stopRequested) {
            return;
        }
        currentFile = srcFile;
        if (srcFile.isDirectory()) {
            // Each child's IOException is logged and recorded here, so one unreadable or
            // unparsable file does not stop its siblings.
            for (File f : srcFile.listFiles(fileFilter)) {
                try {
                    processFile(f);
                } catch (IOException e) {
                    errors.logFileError(f, e);
                    LogManager.logInfo("Error found in " + f.getAbsolutePath());
                    LogManager.logError(e);
                }
            }
            return;
        }
        // Strips the source root from the path, e.g. source /site and file /site/css/a.css give
        // /css/a.css, then css/a.css after the separator is dropped.
        String relativePath = srcFile.getAbsolutePath().substring(sourceDirectory.getAbsolutePath().length());
        if (relativePath.startsWith(File.separator)) {
            relativePath = relativePath.substring(1);
        }
        File destFile;
        // The optimized file goes to a temp file deleted at exit; only the .gz written below lands
        // in the destination folder.
        if (model.getBoolParam("OnlyCompressed")) {
            String ext = srcFile.getName().substring(srcFile.getName().lastIndexOf(".") + 1);
            destFile = IOUtils.createTempFile(model, "wso-", "." + ext);
            destFile.deleteOnExit();
        } else if (destinationDirectory.equals(sourceDirectory)
                && ((model.getBoolParam("OptimizeCSS") && srcFile.getName().endsWith(".css"))
                || (model.getBoolParam("OptimizeJS") && srcFile.getName().endsWith(".js"))
                || (model.getBoolParam("OptimizeHTML") && isHtmlFile(srcFile)))) {
            // Inserts .min before the last extension, e.g. css/a.css becomes css/a.min.css, so
            // writing in place never overwrites an optimized source.
            int point = relativePath.lastIndexOf(".");
            String withMinifiedExtension = relativePath.substring(0, point) + ".min" + relativePath.substring(point);
            destFile = new File(destinationDirectory, withMinifiedExtension);
        } else {
            destFile = new File(destinationDirectory, relativePath);
        }
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }
        // Removes stale output so that the later exists() checks reflect only this run; skipped
        // when the output path is the source itself, so the input is not deleted.
        if (!srcFile.equals(destFile)) {
            destFile.delete();
        }

        // File optimization
        compressCss(srcFile, destFile);
        compressJs(srcFile, destFile);
        // Holds the optimized output path, because destFile is reassigned to the .gz file further
        // down.
        File modifiedFile = destFile;

        // HTML
        boolean isHtml = model.getBoolParam("OptimizeHTML")
                || model.getBoolParam("ImageTags")
                || model.getBoolParam("PhotoSwipeImageTags")
                || model.getBoolParam("ReplaceTokens")
                || model.getBoolParam("ReplaceInTags");
        if (isHtml && isHtmlFile(srcFile)) {
            // When output goes to another file, every pass that produces a document writes it even
            // if the text equals the original, so the destination gets created; in place, only
            // changed text is written.
            boolean replaced = !srcFile.equals(destFile);
            // The original text, compared against each pass's result to decide whether in-place
            // output needs writing.
            String before = Files.readString(srcFile.toPath(), StandardCharsets.UTF_8);
            Reader reader = openReader(srcFile);
            Source source = new Source(reader);

            // Tag attributes
            if (model.getBoolParam("ReplaceInTags")) {
                // inlineSnippets reads the file from disk rather than source, so this pass has to
                // run first; it returns null when nothing was spliced, which skips the write.
                String html = inlineSnippets(srcFile);
                CharStreamSource document = parseToDocument(html);
                if (document != null && (replaced || !before.equals(document.toString()))) {
                    // Reload modified source to be used in next steps
                    source = writeAndReload(document, modifiedFile);
                }
            }
            if (model.getBoolParam("ImageTags")) {
                // Each pass returns null when it changed nothing, leaving source as it was.
                CharStreamSource document = addImageAttributes(source, srcFile);
                if (document != null && (replaced || !before.equals(document.toString()))) {
                    // Reload modified source to be used in next steps
                    source = writeAndReload(document, modifiedFile);
                }
            }
            if (model.getBoolParam("PhotoSwipeImageTags")) {
                CharStreamSource document = addLightboxAttributes(source, srcFile);
                if (document != null && (replaced || !before.equals(document.toString()))) {
                    // Reload modified source to be used in next steps
                    source = writeAndReload(document, modifiedFile);
                }
            }
            // Pages point at .min files only when writing in place, where those are written.
            if (model.getBoolParam("OptimizeCSS") && destinationDirectory.equals(sourceDirectory)) {
                CharStreamSource document = useMinifiedCss(source, srcFile);
                if (document != null && (replaced || !before.equals(document.toString()))) {
                    // Reload modified source to be used in next steps
                    source = writeAndReload(document, modifiedFile);
                }
            }
            if (model.getBoolParam("OptimizeJS") && destinationDirectory.equals(sourceDirectory)) {
                CharStreamSource document = useMinifiedJs(source, srcFile);
                if (document != null && (replaced || !before.equals(document.toString()))) {
                    // Reload modified source to be used in next steps
                    source = writeAndReload(document, modifiedFile);
                }
            }

            // Text tokens
            if (model.getBoolParam("ReplaceTokens")) {
                // Token sources in order of precedence: the properties file, then JVM system
                // properties overriding it, then file.name set to the page's own name.
                String content = source.toString(), filename = srcFile.getName();
                Properties properties = IOUtils.readProperties(new File(model.getParam("ReplacePropertiesFile")));
                properties.putAll(System.getProperties());
                properties.put("file.name", filename);
                // A single pass only resolves references to values that are already final; the
                // second pass picks up values that the first pass finished resolving.
                resolveProperties(properties);
                // Do it again to support nested variables
                resolveProperties(properties);
                String newContent = replaceTokens(content, properties);
                // Unchanged text becomes null so parseToDocument returns null and the write is
                // skipped.
                if (newContent.equals(content)) {
                    newContent = null;
                }
                CharStreamSource document = parseToDocument(newContent);
                if (document != null && (replaced || !before.equals(document.toString()))) {
                    // Reload modified source to be used in next steps
                    source = writeAndReload(document, modifiedFile);
                }
            }

            // Compress HTML now
            if (model.getBoolParam("OptimizeHTML")) {
                // Compacts whatever the earlier passes left in source; the reloaded Source is not
                // needed afterward.
                SourceCompactor compactor = new SourceCompactor(source);
                writeAndReload(compactor, modifiedFile);
            }
            reader.close();
        }

        // GZIP Compression
        if (model.getBoolParam("CompressFiles") || model.getBoolParam("OnlyCompressed")) {
            // Files no pass wrote, such as images, are gzipped straight from the source.
            File gzipSource = modifiedFile.exists() ? modifiedFile : srcFile;
            // The .gz goes beside the plain output under the original name, e.g. css/a.css.gz even
            // when the minified file is css/a.min.css.
            destFile = new File(destinationDirectory, relativePath + ".gz");
            destFile.getParentFile().mkdirs();
            destFile = gzipFile(gzipSource, destFile);
        } else {
            destFile = modifiedFile;
        }

        // Files copy
        if (!destFile.exists() && model.getBoolParam("CopyOtherFiles")) {
            IOUtils.copyFile(srcFile, destFile);
        }

        // File time
        if (model.getBoolParam("KeepFileTime") && destFile.exists()) {
            destFile.setLastModified(srcFile.lastModified());
        }

        // Stats
        if (destFile.exists()) {
            originalBytes += srcFile.length();
            compressedBytes += destFile.length();
            processedFiles++;
            licenseManager.increaseProcessed();
            totalProcessed++;
            model.setParam("TotalProcessed", String.valueOf(totalProcessed));
            Preferences.userNodeForPackage(model.getApp().getClass()).putInt("TotalProcessed", totalProcessed);

            // Check files limit
            if (!licenseManager.isLimitReached(true)) {
                if (totalProcessed > 4500 && !model.getBoolParam("FreeLimitCloseDisplayed")) {
                    String msg = model.getRscString("FreeLimitClose");
                    LogManager.logInfo(msg);
                    if (model.getApp().getMainFrame() != null) {
                        DesktopUtils.browse("https://www.vendor.example/optimizer/pricing.html");
                        JOptionPane.showConfirmDialog(model.getApp().getMainFrame(), msg);
                    }
                    model.setParam("FreeLimitCloseDisplayed", "true");
                }
                // For counts of 5000 or fewer this return skips the stop below, so the run
                // continues with the next file.
                if (totalProcessed <= 5000) {
                    return;
                }
                LogManager.logInfo("Limit Reached " + totalProcessed);
                String msg = model.getRscString("FreeLimitReached");
                System.err.println(msg);
                if (model.getApp().getMainFrame() != null) {
                    DesktopUtils.browse("https://www.vendor.example/optimizer/pricing.html");
                    JOptionPane.showConfirmDialog(model.getApp().getMainFrame(), msg);
                }
            }
            // Reached when the license manager reports its limit or the count has passed 5000; the
            // remaining files are skipped by the stop check at the top of processFile.
            stopRequested = true;
        }
    }

    private boolean isHtmlFile(File file) {
        // Extensions come from HTMLExtensions as a comma list, defaulting to html, xhtml and htm,
        // and are matched exactly, so case and stray spaces matter.
        String[] htmlExts = model.getParamOrDefault("HTMLExtensions", "html,xhtml,htm").split(",");
        List<String> htmlExt = new ArrayList<>();
        htmlExt.addAll(Arrays.asList(htmlExts));
        // Takes the text after the last dot; a name without a dot yields the whole name.
        String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        return htmlExt.contains(extension);
    }

    private boolean compressCss(File srcFile, File destFile) throws IOException {
        if (model.getBoolParam("OptimizeCSS") && srcFile.getName().endsWith(".css")) {
            try (Reader reader = openReader(srcFile)) {
                CssCompressor compressor = new CssCompressor(reader);
                // The reader is closed before the output writer is opened, so the input is
                // released before writing starts.
                reader.close();
                try (FileWriter writer = new FileWriter(destFile, StandardCharsets.UTF_8)) {
                    // A line-break position of -1 keeps the minified CSS on one line.
                    compressor.compress(writer, -1);
                }
            }
            return true;
        }
        return false;
    }

    private boolean compressJs(File srcFile, File destFile) throws IOException {
        if (model.getBoolParam("OptimizeJS") && srcFile.getName().endsWith(".js")) {
            try (Reader reader = openReader(srcFile)) {
                // Parse errors go to errors; a fatal one surfaces as EvaluatorException, which the
                // catch below rethrows as an IOException.
                JavaScriptCompressor compressor = new JavaScriptCompressor(reader, errors);
                reader.close();
                try (FileWriter writer = new FileWriter(destFile, StandardCharsets.UTF_8)) {
                    // Arguments are: no line breaks, munge local names, not verbose, drop unneeded
                    // semicolons, keep micro-optimizations enabled.
                    compressor.compress(writer, -1, true, false, false, false);
                }
            } catch (EvaluatorException e) {
                // A file that does not parse is collected like one that cannot be read.
                throw new IOException(e.getMessage(), e);
            }
            return true;
        }
        return false;
    }

    /**
     * Fills in missing width, height and alt attributes on img tags, reading image sizes from disk
     * or the network; it returns null when no tag gained anything.
     */
    private CharStreamSource addImageAttributes(Source parsedHtml, File htmlFile) {
        OutputDocument out = new OutputDocument(parsedHtml);
        boolean modif = false;
        List<Element> imgTags = parsedHtml.getAllElements("img");
        for (Element img : imgTags) {
            // Add width and height
            Map<String, String> atts = new LinkedHashMap<>();
            // Copies the existing attributes with lower-cased names into an ordered map, so
            // rebuilt tags keep their original attribute order with new ones appended.
            img.getAttributes().populateMap(atts, true);
            String src = img.getAttributeValue("src");
            String width = img.getAttributeValue("width");
            String height = img.getAttributeValue("height");
            // The image is only read when at least one dimension is missing, and a zero or unknown
            // size leaves that attribute out.
            if (src != null && (width == null || height == null)) {
                Dimension size = readImageSize(src, htmlFile);
                if (width == null && size != null && size.width > 0) {
                    atts.put("width", String.valueOf(size.width));
                    modif = true;
                }
                if (height == null && size != null && size.height > 0) {
                    atts.put("height", String.valueOf(size.height));
                    modif = true;
                }
            }

            // Alt text from the image file name
            String alt = img.getAttributeValue("alt");
            if (src != null && alt == null) {
                // Uses the file name without extension, e.g. img/photo.jpg gives slash 3 and dot
                // 9, so alt is photo; no dot, or a dot only in a folder name, leaves alt unset.
                int slash = src.lastIndexOf("/"), dot = src.lastIndexOf(".");
                if (slash < dot) {
                    atts.put("alt", src.substring(slash + 1, dot));
                    modif = true;
                }
            }
            // Every img is rewritten from its map, but the document is discarded unless modif was
            // set.
            out.replace(img.getAttributes(), atts);
        }
        return modif ? out : null;
    }

    /**
     * Adds data-pswp-width and data-pswp-height to links whose href ends in .jpg or .png
     * (case-sensitive), using the linked image's size; returns null if nothing was added.
     */
    private CharStreamSource addLightboxAttributes(Source parsedHtml, File htmlFile) {
        OutputDocument out = new OutputDocument(parsedHtml);
        boolean modif = false;
        List<Element> aTags = parsedHtml.getAllElements("a");
        for (Element a : aTags) {
            // Add width and height to PhotoSwipe
            Map<String, String> atts = new LinkedHashMap<>();
            a.getAttributes().populateMap(atts, true);
            String href = a.getAttributeValue("href");
            String width = a.getAttributeValue("data-pswp-width");
            String height = a.getAttributeValue("data-pswp-height");
            if (href != null && StringUtils.endsWithAny(href, new String[] {".jpg", ".png"})
                    && (width == null || height == null)) {
                Dimension size = readImageSize(href, htmlFile);
                if (width == null && size != null && size.width > 0) {
                    atts.put("data-pswp-width", String.valueOf(size.width));
                    modif = true;
                }
                if (height == null && size != null && size.height > 0) {
                    atts.put("data-pswp-height", String.valueOf(size.height));
                    modif = true;
                }
                // The tag is rewritten only when a size was read, so links to unreadable images
                // stay untouched.
                if (size != null) {
                    out.replace(a.getAttributes(), atts);
                }
            }
        }
        return modif ? out : null;
    }

    /**
     * Resolves src as an absolute URL, as a path from the source root when it starts with a slash,
     * or relative to the page's folder; returns null when the URL cannot be built or read.
     */
    private Dimension readImageSize(String src, File htmlFile) {
        try {
            URL url;
            if (URLUtils.isFullUrl(src)) {
                url = new URL(src);
            } else if (src.startsWith("/")) {
                url = new URL(sourceDirectory.toURL(), src.substring(1));
            } else {
                url = new URL(htmlFile.getParentFile().toURL(), src);
            }
            Dimension size;
            // The cache avoids reading the same image twice when several pages or tags refer to it
            // within one run.
            if (imageSizeCache.get(url) == null) {
                size = GraphicsUtils.getImageSize(url);
                imageSizeCache.put(url, size);
            } else {
                size = imageSizeCache.get(url);
            }
            return size;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Points stylesheet links at the .min.css files that in-place optimization writes, but only
     * for local hrefs whose file exists and passes the filter, since only those get a .min copy.
     */
    private CharStreamSource useMinifiedCss(Source parsedHtml, File htmlFile) {
        OutputDocument out = new OutputDocument(parsedHtml);
        boolean modif = false;
        for (Element link : parsedHtml.getAllElements("link")) {
            if ("stylesheet".equals(link.getAttributeValue("rel"))) {
                String href = link.getAttributeValue("href");
                if (href != null && !href.startsWith("http") && href.endsWith(".css")
                        && !href.endsWith(".min.css")) {
                    // The href is resolved against the page's folder, so a stylesheet that cannot
                    // be found that way keeps its original link.
                    File cssFile = new File(htmlFile.getParentFile(), href);
                    if (cssFile.exists() && fileFilter.matches(cssFile)) {
                        Map<String, String> atts = new LinkedHashMap<>();
                        link.getAttributes().populateMap(atts, true);
                        // Replaces the last extension, e.g. css/site.css becomes css/site.min.css.
                        atts.put("href", href.substring(0, href.lastIndexOf(".")) + ".min.css");
                        out.replace(link.getAttributes(), atts);
                        modif = true;
                    }
                }
            }
        }
        return modif ? out : null;
    }

    /**
     * Applies the same rewrite to script src values, e.g. js/app.js becomes js/app.min.js, under
     * the same local, existing and filtered conditions.
     */
    private CharStreamSource useMinifiedJs(Source parsedHtml, File htmlFile) {
        OutputDocument out = new OutputDocument(parsedHtml);
        boolean modif = false;
        for (Element script : parsedHtml.getAllElements("script")) {
            String src = script.getAttributeValue("src");
            if (src != null && !src.startsWith("http") && src.endsWith(".js")
                    && !src.endsWith(".min.js")) {
                File jsFile = new File(htmlFile.getParentFile(), src);
                if (jsFile.exists() && fileFilter.matches(jsFile)) {
                    Map<String, String> atts = new LinkedHashMap<>();
                    script.getAttributes().populateMap(atts, true);
                    atts.put("src", src.substring(0, src.lastIndexOf(".")) + ".min.js");
                    out.replace(script.getAttributes(), atts);
                    modif = true;
                }
            }
        }
        return modif ? out : null;
    }

    /**
     * Writes the document to the file and then parses the file again, so the returned Source
     * reflects exactly what is on disk for the next pass.
     */
    private static Source writeAndReload(CharStreamSource modifSource, File destFile) throws IOException {
        if (modifSource != null || !destFile.exists()) {
            try (FileWriter writer = new FileWriter(destFile, StandardCharsets.UTF_8)) {
                modifSource.writeTo(writer);
            }
        }
        return new Source(new FileReader(destFile, StandardCharsets.UTF_8));
    }

    /**
     * All text is read as UTF-8 regardless of the platform default.
     */
    private static Reader openReader(File srcFile) throws IOException {
        return new BufferedReader(new FileReader(srcFile, StandardCharsets.UTF_8));
    }

    /**
     * Wraps the text in an OutputDocument with no edits, so writing it reproduces the text
     * unchanged; null input gives null, meaning nothing changed.
     */
    private static CharStreamSource parseToDocument(String content) {
        if (content == null) {
            return null;
        }
        Source parsedSource = new Source(content);
        return new OutputDocument(parsedSource);
    }

    private void resolveProperties(Properties properties) throws IOException {
        Enumeration propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String property = (String) propertyNames.nextElement(),
                    value = properties.getProperty(property),
                    newValue = replaceTokens(value, properties);
            if (!value.equals(newValue)) {
                properties.setProperty(property, newValue);
            }
        }
    }

    private String replaceTokens(String content, Properties properties) throws IOException {
        StringBuilder sb = new StringBuilder(content.length());
        int previousEnd = 0;
        // previousEnd marks the first character not yet copied into sb.
        int startMarker = content.indexOf("${"), endMarker = 0;
        while (startMarker != -1) {
            if ((endMarker = content.indexOf('}', startMarker)) != -1) {
                String property = content.substring(startMarker + 2, endMarker);
                // A token counts only when it has no line break and its key exists or starts with
                // file:, e.g. with x=1, a ${x} b becomes a 1 b.
                if (!property.contains("\n") && (properties.containsKey(property) || property.startsWith("file:"))) {
                    // A token wrapped as <!--${x}--> is replaced together with the comment: four
                    // characters before it are dropped and the three after the brace are skipped,
                    // giving just 1.
                    boolean comment = startMarker >= 4 && content.substring(startMarker - 4, startMarker).equals("<!--");
                    sb.append(content.substring(previousEnd, comment ? startMarker - 4 : startMarker));
                    sb.append(resolveTokenValue(properties, property));
                    previousEnd = comment ? endMarker + 4 : endMarker + 1;
                    startMarker = content.indexOf("${", endMarker);
                } else {
                    // Moves one character on so a later ${ inside the rejected text can still
                    // start a token.
                    startMarker = content.indexOf("${", startMarker + 1);
                }
            } else {
                startMarker = -1;
            }
        }

        // OLD way with @key@ first, on the text that the ${key} pass gave
        sb.append(content.substring(previousEnd));
        content = sb.toString();
        sb.setLength(0);
        previousEnd = 0;
        int oldStart = content.indexOf("@");
        int oldEnd = 0;
        while (oldStart != -1) {
            if ((oldEnd = content.indexOf('@', oldStart + 1)) != -1) {
                String property = content.substring(oldStart + 1, oldEnd);
                // @key@ tokens must not contain spaces or line breaks, which keeps ordinary at
                // signs in text from pairing up.
                if (!property.contains(" ") && !property.contains("\n") && properties.containsKey(property)) {
                    sb.append(content.substring(previousEnd, oldStart));
                    sb.append(resolveTokenValue(properties, property));
                    previousEnd = oldEnd + 1;
                    oldStart = content.indexOf('@', oldEnd + 1);
                } else {
                    // The rejected closing @ becomes the next opener, e.g. in me@mail and @x@, the
                    // span mail and is rejected and then @x@ is replaced.
                    oldStart = oldEnd;
                }
            } else {
                oldStart = oldEnd;
            }
        }

        sb.append(content.substring(previousEnd));
        return sb.toString();
    }

    /**
     * A file: key is replaced by that file's contents, with the path resolved against the process
     * working directory and no text if the file is missing; other keys fall back to an empty
     * string.
     */
    private static String resolveTokenValue(Properties properties, String property) throws IOException {
        String tag = "";
        if (property.startsWith("file:")) {
            File content = new File(property.substring(5));
            if (content.exists()) {
                tag = IOUtils.readFile(content);
            }
        } else {
            tag = properties.getProperty(property, "");
        }
        return tag;
    }

    /**
     * Copies snippets into this page: each Begin marker of the form name#tag names another file
     * and a tag, and the text between that file's Begin #tag marker and the next End marker
     * replaces whatever sits between this page's Begin and End markers.
     */
    private String inlineSnippets(File htmlFile) throws IOException {
        String content = IOUtils.readFile(htmlFile);
        boolean modif = false;
        // Property markers in the page supply the values used to expand tokens inside the copied
        // snippets.
        Properties properties = loadPropertyMarkers(content, htmlFile);
        int startIndex = content.indexOf("<!-- Quabelix Website Optimizer - Begin ");
        while (startIndex != -1) {
            startIndex += "<!-- Quabelix Website Optimizer - Begin ".length();
            int endIndex = content.indexOf('#', startIndex);
            // A marker with # directly after Begin defines a snippet rather than referencing one,
            // so it is skipped.
            if (endIndex == startIndex) {
                startIndex = content.indexOf("<!-- Quabelix Website Optimizer - Begin ", startIndex);
                continue;
            }
            String sectionFileName = content.substring(startIndex, endIndex);
            String tagName = content.substring(endIndex + 1, content.indexOf(" -->", startIndex));
            File sectionFile = new File(htmlFile.getParentFile(), sectionFileName);
            // A page referring to itself is skipped, so a snippet is never copied from the page
            // being rewritten.
            if (!htmlFile.getAbsolutePath().equals(sectionFile.getAbsolutePath())) {
                String sectionFileContent = IOUtils.readFile(sectionFile);
                String tagStartMarker = "<!-- Quabelix Website Optimizer - Begin #" + tagName + " -->";
                int tagStartIndex = sectionFileContent.indexOf(tagStartMarker),
                        tagEndIndex = sectionFileContent.indexOf("<!-- Quabelix Website Optimizer - End -->", tagStartIndex);
                if (tagStartIndex != -1 && tagEndIndex != -1) {
                    String tagContent = sectionFileContent.substring(tagStartIndex + tagStartMarker.length(), tagEndIndex);
                    tagContent = replaceTokens(tagContent, properties);
                    endIndex = content.indexOf("<!-- Quabelix Website Optimizer - End -->", startIndex);
                    // Keeps the page up to the end of its Begin marker (name, #, tag and the four
                    // characters of the closing space-arrow), then the snippet, then the page from
                    // its End marker, so a rerun replaces earlier inlined text.
                    content = content.substring(0, startIndex + sectionFileName.length() + 1 + tagName.length() + 4)
                            + tagContent + content.substring(endIndex);
                    modif = true;
                }
            }
            // Searching from just after the marker prefix moves on to the next reference,
            // including any that arrived with the copied text.
            startIndex = content.indexOf("<!-- Quabelix Website Optimizer - Begin ", startIndex);
        }
        return modif ? content : null;
    }

    /**
     * Collects Property marker comments from the page; a value of the form name=value defines one
     * key, and any other value names a properties file relative to the page.
     */
    private Properties loadPropertyMarkers(String content, File leadingFile) throws IOException {
        Pattern propertyPattern = Pattern.compile("<!-- Quabelix Website Optimizer (- Prefix:[a-z]+ )?- Property ([ a-zA-Z0-9:\\._/\\\\=-]+) -->");
        Properties leadingProperties = new Properties();
        Matcher matcher = propertyPattern.matcher(content);
        while (matcher.find()) {
            String prefix = matcher.group(1);
            if (prefix == null) {
                prefix = "";
            } else {
                // An optional Prefix marker, e.g. Prefix:site, puts site. before every key that
                // marker adds.
                prefix = StringUtils.stringAfter(prefix, ":").trim() + ".";
            }
            String value = matcher.group(2).trim();
            // Inline definitions are put unconditionally, so they replace any value that a file
            // added earlier for the same key.
            if (value.contains("=")) {
                String name = StringUtils.stringBefore(value, "=");
                value = StringUtils.stringAfter(value, "=");
                leadingProperties.put(prefix + name, value);
            } else {
                File propertyFile = new File(leadingFile.getParentFile(), value);
                Properties properties = new Properties();
                try (FileInputStream fileInputStream = new FileInputStream(propertyFile);) {
                    properties.load(fileInputStream);
                }
                // Do not support nested variables between properties file to lead properties
                resolveProperties(properties);

                for (String name : properties.stringPropertyNames()) {
                    value = properties.getProperty(name);
                    // A file's values fill only keys not already defined, so inline markers
                    // earlier in the page take precedence.
                    if (!leadingProperties.containsKey(prefix + name)) {
                        leadingProperties.put(prefix + name, value);
                    }
                }
                // However leading properties can be used in lower properties file
                resolveProperties(leadingProperties);
            }
        }
        return leadingProperties;
    }

    /**
     * Streams the whole source into a gzip stream; closing the resources finishes the gzip trailer
     * before the destination is returned.
     */
    private static File gzipFile(File source, File destination) throws IOException {
        try (InputStream fis = new FileInputStream(source);
                FileOutputStream fos = new FileOutputStream(destination);
                GZIPOutputStream gzipOS = new GZIPOutputStream(fos);) {
            IOUtils.copyStream(fis, gzipOS);
        }
        return destination;
    }

    /**
     * Counts the non-folder entries the filter accepts, recursing into subfolders; a stop request
     * makes it return 0 for the folders it has not yet reached.
     */
    private int countFiles(File sourceDir) {
        if (stopRequested) {
            return 0;
        }
        int total = 0;
        for (File f : sourceDir.listFiles(new OptimizerFileFilter(model))) {
            if (f.isDirectory()) {
                total += countFiles(f);
            } else {
                total++;
            }
        }
        return total;
    }

// ********************************************************************************
// Properties
// ********************************************************************************
    public final File getCurrentFile() {
        return currentFile;
    }

    public final int getProcessedFiles() {
        // Counts only files for which output exists.
        return processedFiles;
    }

    public final long getCompressedBytes() {
        // When gzipping is on this sums the .gz sizes, so it compares compressed output against
        // the original sources.
        return compressedBytes;
    }

    public final long getOriginalBytes() {
        return originalBytes;
    }

    public final int getTotalFiles() {
        return totalFiles;
    }

// ********************************************************************************
// Support Class
// ********************************************************************************        
    static final class ErrorCollector implements ErrorReporter {

        /**
         * Messages accumulate in the order reported, one line per warning, error or failed file.
         */
        private List<String> messages = new ArrayList<>();

        @Override
        public final void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
            messages.add("Warning " + sourceName + ":" + line + " " + message);
        }

        @Override
        public final void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
            messages.add("Error " + sourceName + ":" + line + " " + message);
        }

        @Override
        public final EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
            // Rhino throws the returned exception, which stops compression of that file and
            // reaches compressJs as EvaluatorException.
            messages.add(sourceName + ":" + line + " " + message);
            return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
        }

        /**
         * Records the path and exception message for a file that processFile's folder loop could
         * not handle.
         */
        final void logFileError(File file, IOException e) {
            messages.add(file.getPath() + " " + e.getMessage());
        }
    }
}
