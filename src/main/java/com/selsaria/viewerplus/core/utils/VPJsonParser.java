/*
 * Converts JSON from a stream or a string into plain Java collections: objects become HashMaps
 * keyed by field name, arrays become ArrayLists, and scalar values become their text. Each public
 * entry point parses with a new ObjectMapper and hands the tree to parseToMap or parseToArray,
 * which call each other for nested containers. When reading or parsing throws, the error is
 * logged, the root stays null, and an empty collection is returned.
 */
package com.selsaria.viewerplus.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * VPJsonParser.
 */

public class VPJsonParser {

    private static Logger log = LoggerFactory.getLogger(VPJsonParser.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED); // LOG disabled


    /**
     * Returns Map from InputStream's JSON
     * @param jsonInputStream InputStream containing JSON
     * @return Parsed JSON as HashMap
     */
    public static Map<String, Object> jsonToMap(InputStream jsonInputStream) {

        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = null;

        try {
            rootNode = mapper.readTree(jsonInputStream);
        } catch (JsonProcessingException e) {
            log.error("JsonProcessingException");
            e.printStackTrace();
        } catch (IOException e) {
            log.error("JsonProcessingException");
            e.printStackTrace();
        }

        // A null root from a failed read yields an empty map rather than null.
        return parseToMap(rootNode);
    }


    /**
     * Returns Map from JSON string
     * @param json JSON string
     * @return Parsed JSON as HashMap
     */
    public static Map<String, Object> jsonToMap(String json)  {

        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = null;

        try {
            rootNode = mapper.readTree(json);
        } catch (JsonProcessingException e) {
            log.error("JsonProcessingException");
            e.printStackTrace();
        } catch (IOException e) {
            log.error("JsonProcessingException");
            e.printStackTrace();
        }

        return parseToMap(rootNode);
    }


    /**
     * Only the fields of an object node are walked; for an array node fields() yields nothing, so
     * an array root gives an empty map.
     */
    private static Map<String, Object> parseToMap(JsonNode rootNode) {
        Map<String, Object> jsonMap = new HashMap<String, Object>();

        if(rootNode != null) {

            Iterator<Map.Entry<String, JsonNode>> entries = rootNode.fields();

            while(entries.hasNext()) {

                Map.Entry<String, JsonNode> entry = entries.next();
                String key = entry.getKey();
                JsonNode value = entry.getValue();

                // Nested objects recurse, so {"a":{"b":1}} maps a to an inner map holding b to
                // "1".
                if(value.isObject()) {
                    log.debug("SCAN OBJECT: " + key + ", " + value);
                    jsonMap.put(key, parseToMap(value));
                } else if(value.isArray()) {
                    log.debug("SCAN ARRAY: " + key + ", " + value);
                    Iterator<JsonNode> elements = value.elements();
                    ArrayList<Object> list = new ArrayList<>();

                    while(elements.hasNext()) {
                        JsonNode element = elements.next();

                        // Items inside an array follow the same shape rules: nested arrays go
                        // through parseToArray and objects through parseToMap.
                        if(element.isContainerNode()) {
                            log.debug("SCAN ARRAY'S ITEM: " + element);
                            list.add(element.isArray() ? parseToArray(element) : parseToMap(element));
                        } else {
                            log.debug("SCAN ARRAY'S SIMPLE VALUE: " + element);

                            if(element.isValueNode()) {
                                // Scalars are stored as text, so [1, true, null] becomes the
                                // strings "1", "true" and "null".
                                list.add(element.asText());
                            } else {
                                list.add(element);
                            }
                        }
                    }

                    jsonMap.put(key, list);

                } else if(value.isValueNode()) {
                    // JSON null is a value node as well, so it is stored as the text "null" and
                    // not as a Java null.
                    String sValue = value.asText();
                    log.debug("SCAN VALUE: (" + key + ", " + sValue + ")");
                    jsonMap.put(key, sValue);
                }
            }

            return jsonMap;
        } else {
            return jsonMap;
        }
    }


    /**
     * Returns Array from InputStream's JSON
     * @param jsonInputStream InputStream containing JSON
     * @return Parsed JSON as ArrayList
     */
    public static ArrayList<Object> jsonToArray(InputStream jsonInputStream) {

        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = null;

        try {
            rootNode = mapper.readTree(jsonInputStream);
        } catch (JsonProcessingException e) {
            log.error("JsonProcessingException");
            e.printStackTrace();
        } catch (IOException e) {
            log.error("JsonProcessingException");
            e.printStackTrace();
        }

        // A null root from a failed read also yields an empty list.
        return parseToArray(rootNode);
    }


    private static ArrayList<Object> parseToArray(JsonNode rootNode) {
        ArrayList<Object> array = new ArrayList<Object>();

        if(rootNode != null) {

            // an object root (with fields) yields an empty array
            Iterator<Map.Entry<String, JsonNode>> entries = rootNode.fields();
            if(entries.hasNext()) {
                return array;
            }

            // For an array root this visits its items in order; an empty object root also reaches
            // here and adds nothing.
            Iterator<JsonNode> elements = rootNode.elements();

            while(elements.hasNext()) {
                JsonNode element = elements.next();
                log.debug("SCAN ELEMENT");
                // Objects become maps, nested arrays become lists, and scalars become strings.
                if(element.isArray()) {
                    array.add(parseToArray(element));
                } else if(element.isValueNode()) {
                    array.add(element.asText());
                } else {
                    array.add(parseToMap(element));
                }
            }
        }

        return array;
    }
}
