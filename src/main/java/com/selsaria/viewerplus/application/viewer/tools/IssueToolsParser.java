package com.selsaria.viewerplus.application.viewer.tools;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.io.File;
import java.util.List;

/**
 * Reads an issue's tools file: a JSON array of tools, each with type, name {"default": ...},
 * path and indexFile.
 */
public class IssueToolsParser {

    private static final Logger log = LoggerFactory.getLogger(IssueToolsParser.class);

    /**
     * @return the tools, or null when the file is missing or cannot be read
     */
    public static List<Tool> parse(String path) {
        // A missing file and an unreadable one both give null, so callers cannot tell them apart.
        File file = new File(path);
        if (!file.exists()) {
            log.debug("no tools file at " + path);
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Tool and ToolName keep package-private fields for binding.
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            // Keys that Tool does not declare are skipped, so one extra field does not make the
            // whole file fail to load.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The anonymous TypeReference keeps the element type, so entries bind as Tool rather
            // than as maps.
            return mapper.readValue(file, new TypeReference<List<Tool>>() {
            });
        } catch (Exception e) {
            log.error("cannot read tools file " + path + ": " + e);
            return null;
        }
    }
}
