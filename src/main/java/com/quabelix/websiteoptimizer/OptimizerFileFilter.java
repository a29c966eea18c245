/*
 * Decides which files below a source directory get processed, using settings read once in the
 * constructor. When CopyOtherFiles is on, accept takes any entry whose name does not end in "~".
 * Otherwise it defers to matches, which checks rules in this order: exact include entries, exact
 * exclude entries, "*" suffix excludes, "*" suffix includes, directories, and finally an extension
 * list built from the enabled optimization flags.
 */
package com.quabelix.websiteoptimizer;

import com.quabelix.model.Model;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FileFilter that selects the files to process (css, js and html files by default).
 */
final class OptimizerFileFilter implements FileFilter {
    private boolean copyOtherFiles;
    /**
     * Extensions used by the last rule in matches; it stays empty when no flag that needs css, js
     * or html is on, and then that rule rejects every file.
     */
    private List<String> allowedExtensions;
    private List<String> includeFilters;
    private List<String> excludeFilters;
    private File sourceDirectory;

    /**
     * File filter to select files to optimize from the settings.
     * @param model Settings model
     */
    OptimizerFileFilter(Model model) {
        copyOtherFiles = model.getBoolParam("CopyOtherFiles");
        allowedExtensions = new ArrayList<String>();
        // CompressFiles and ReplaceInTags each appear in all three checks, so either one turns on
        // css, js and html together.
        if (model.getBoolParam("OptimizeCSS") || model.getBoolParam("CompressFiles") || model.getBoolParam("ReplaceInTags")) {
            allowedExtensions.add("css");
        }
        if (model.getBoolParam("OptimizeJS") || model.getBoolParam("CompressFiles") || model.getBoolParam("ReplaceInTags")) {
            allowedExtensions.add("js");
        }
        if (model.getBoolParam("OptimizeHTML") || model.getBoolParam("ImageTags")
                || model.getBoolParam("CompressFiles") || model.getBoolParam("ReplaceTokens") || model.getBoolParam("ReplaceInTags")) {
            // The list is split on "," only, so the default yields the three entries html, xhtml
            // and htm.
            String[] htmlExtensions = model.getParamOrDefault("HTMLExtensions","html,xhtml,htm").split(",");
            allowedExtensions.addAll(Arrays.asList(htmlExtensions));
        }
        sourceDirectory = new File(model.getParam("SourceDirectory"));
        String[] includeFs = model.getParam("IncludeFiles").split(";");
        includeFilters = new ArrayList<String>(includeFs.length);
        for(String entry : includeFs) {
            // An empty setting must not count as an include filter
            if (!entry.trim().isEmpty()) {
                // Include filters are exact names or paths or "*" suffix patterns, separated by ";".
                includeFilters.add(entry.trim().toLowerCase());
            }
        }
        String[] excludeFs = model.getParam("ExcludeFiles").split(";");
        excludeFilters = new ArrayList<String>(excludeFs.length);
        for(String entry : excludeFs) {
            excludeFilters.add(entry.trim().toLowerCase());
        }
    }
    
    @Override
    public final boolean accept(File pathname) {
        // In this mode the include and exclude settings and the extension list are not used at
        // all.
        if (copyOtherFiles) {
            if (!pathname.getName().endsWith("~")) {
                return true;
            } else {
                return false;
            }
        } else {
            return matches(pathname);
        }
    }
    
    final boolean matches(File pathname) {
        // Filters are lowercased and compared against the lowercased name, and exact entries also
        // against the path below the source, e.g. "css/a.css" as the chooser stores it.
        String fileName = pathname.getName().toLowerCase();
        String filePath = sourceDirectory.getAbsoluteFile().toPath().relativize(pathname.getAbsoluteFile().toPath()).toString().toLowerCase();
        // An exact include match returns before any exclude is checked, so it wins over any
        // exclude entry.
        if (includeFilters.contains(fileName) || includeFilters.contains(filePath)) {
        	return true;
        }
        if (excludeFilters.contains(fileName) || excludeFilters.contains(filePath)) {
        	return false;
        }
        // Suffix excludes run before suffix includes: with exclude "*.min.js" and include "*.js",
        // "app.min.js" is rejected and "app.js" accepted.
        for(String entry : excludeFilters) {
            if (entry.startsWith("*") && fileName.endsWith(entry.substring(1))) {
                return false;
            }
        }
        for(String entry : includeFilters) {
           if (entry.startsWith("*") && fileName.endsWith(entry.substring(1))) {
               return true;
           }
        }
        // A directory not rejected above is always accepted, so its contents can still be tested
        // one by one.
        if (pathname.isDirectory()) {
        	return true;
        }
        // Once any include filter is set, only files that matched an include rule above are taken.
        if(!includeFilters.isEmpty()) {
            return false;
        }
        // Files such as "lib.min.js" are skipped here, but an include rule above can still select
        // them.
        if (fileName.contains(".min.")) {
        	return false;
        }
        int lastDotIndex = fileName.lastIndexOf(".");
        // lastDotIndex > 0 rules out names like ".htaccess", and the upper bound rules out a
        // trailing dot as in "a."; "index.html" yields "html".
        if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
            String extension = fileName.substring(lastDotIndex + 1);
            return allowedExtensions.contains(extension);
        }
        return false;
    }
}
