/*
 * Turns the JSON definition string of an IExtra into an ExtraDefinition with Jackson, either for
 * one extra or for a whole list. Failures are printed as stack traces instead of being thrown, so
 * callers see them only as a null result.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ExtraDefinitionParser {
    public static ExtraDefinition parse( IExtra iExtra ){
        String jsonString = iExtra.getDefinition();
        ObjectMapper mapper = new ObjectMapper();
        ExtraDefinition def = null;
        // JsonParseException and JsonMappingException both extend IOException, so they must be
        // caught before it; all three branches leave def null.
        try {
            def = mapper.readValue( jsonString, ExtraDefinition.class );
        } catch( JsonParseException e ) {
            e.printStackTrace();
        } catch( JsonMappingException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * All or nothing: the first definition that fails makes the whole result null and drops those
     * already parsed. An empty input list yields an empty list, and one ObjectMapper is reused for
     * every element.
     */
    public static List<ExtraDefinition> parse( List<IExtra> iExtras) {

        List<ExtraDefinition> extraDefs = new ArrayList<ExtraDefinition>();
        ObjectMapper mapper = new ObjectMapper();
        String jsonString;
        ExtraDefinition def = null;
        try {
            for (IExtra iExtra : iExtras) {
                jsonString = iExtra.getDefinition();
                def = mapper.readValue(jsonString, ExtraDefinition.class);
                extraDefs.add(def);
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
            extraDefs = null;
        } catch (JsonMappingException e) {
            e.printStackTrace();
            extraDefs = null;
        } catch (IOException e) {
            e.printStackTrace();
            extraDefs = null;
        }

        return extraDefs;
    }
}
