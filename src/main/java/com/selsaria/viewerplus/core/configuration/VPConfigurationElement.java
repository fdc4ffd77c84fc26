/*
 * Turns a configuration string of the form "@kind/payload" into a typed value. The constructor
 * tests the patterns in turn and passes the string to the matching handle method. That method
 * strips the prefix, stores the parsed value in its typed field, sets one is-flag, and records
 * rawValue and type for getTypeValuePair. Drawable names stay unresolved until
 * drawableValue(Context) is called, while string resources are looked up at construction through
 * VPApplication.staticContext. A null input sets nothing, so every flag stays false.
 */
package com.selsaria.viewerplus.core.configuration;

import android.content.Context;
import android.util.Pair;

import com.selsaria.viewerplus.core.VPApplication;

import java.util.regex.Pattern;

public class VPConfigurationElement {
    
    private static final String INT_KEY = "@int/";
    private static final String BOOL_KEY = "@bool/";
    private static final String STRING_KEY = "@string/";
    private static final String FLOAT_KEY = "@float/";
    private static final String DRAWABLE_KEY = "@drawable/";
    private static final String STRING_RESOURCE_KEY = "@string_resource/";
    private static final String CLASS_KEY = "@class/";
    
    private static final String INT_REGEX = "^(@int/\\d+)";
    private static final String BOOL_REGEX = "^(@bool/(true|false))";
    private static final String STRING_REGEX = "^(@string/.*)";
    /**
     * Accepts "3", "3.", "3.25" and ".5"; a sign or an exponent such as "1e3" is rejected.
     */
    private static final String FLOAT_REGEX = "^(@float/(\\d+\\.?\\d*|\\.\\d+))";
    private static final String DRAWABLE_REGEX = "^(@drawable/.*)";
    private static final String STRING_RESOURCE_REGEX = "^(@string_resource/.*)";
    private static final String CLASS_REGEX = "^(@class/.*)";
    
    private static final Pattern INT_PATTERN = Pattern.compile(INT_REGEX);
    private static final Pattern BOOL_PATTERN = Pattern.compile(BOOL_REGEX);
    private static final Pattern STRING_PATTERN = Pattern.compile(STRING_REGEX);
    private static final Pattern FLOAT_PATTERN = Pattern.compile(FLOAT_REGEX);
    private static final Pattern DRAWABLE_PATTERN = Pattern.compile(DRAWABLE_REGEX);
    private static final Pattern STRING_RESOURCE_PATTERN = Pattern.compile(STRING_RESOURCE_REGEX);
    private static final Pattern CLASS_PATTERN = Pattern.compile(CLASS_REGEX);
    
    boolean isBool = false;
    boolean isString = false;
    boolean isFloat = false;
    boolean isInt = false;
    boolean isDrawable = false;
    boolean isClass = false;
    
    // Raw values
    private Object rawValue;
    /**
     * For a drawable this is Integer.class even though rawValue holds the resource name; for a
     * class entry it is the loaded class itself.
     */
    private Class<?> type;
    
    // Special values
    private String stringValue;
    private boolean boolValue;
    private float floatValue;
    private int intValue;
    private String drawableValue;
    private Class<?> classValue;

    public VPConfigurationElement(String value) throws Exception{
        if (value != null) {
            if (INT_PATTERN.matcher(value).matches()) {
                handleIntType(value);
            } else if (STRING_PATTERN.matcher(value).matches()) {
                handleStringType(value);
            } else if (BOOL_PATTERN.matcher(value).matches()) {
                handleBoolType(value);
            } else if (FLOAT_PATTERN.matcher(value).matches()) {
                handleFloatType(value);
            } else if (DRAWABLE_PATTERN.matcher(value).matches()) {
                handleDrawableType(value);
            } else if (STRING_RESOURCE_PATTERN.matcher(value).matches()) {
                handleStringResourceType(value);
            } else if (CLASS_PATTERN.matcher(value).matches()) {
                handleClassType(value);
            } else {
                throw new Exception("Illegal value " + value);
            }
        }
    }
    
    public String stringValue() {
        return stringValue;
    }
    
    public int intValue() {
        return intValue;
    }
    
    public boolean boolValue() {
        return boolValue;
    }
    
    public float floatValue() {
        return floatValue;
    }
    
    /**
     * Resolves the stored name to a drawable id in the caller's package on each call;
     * Resources.getIdentifier returns 0 when no such drawable exists.
     */
    public int drawableValue(Context context) {
        String pn = context.getPackageName();
        int id = context.getResources().getIdentifier(drawableValue, "drawable", pn);
        return id;
    }
    
    public Class<?> classValue() {
        return classValue;
    }
    
    private void handleIntType(String value) {
        isInt = true;
        String toParse = value.replace(INT_KEY, "");
        intValue = Integer.parseInt(toParse);
        rawValue = intValue;
        type = Integer.class;
    }
    
    private void handleStringType(String value) {
        isString = true;
        // replace removes every occurrence of the prefix, not only the leading one, so
        // "@string/a@string/b" yields "ab".
        String toParse = value.replace(STRING_KEY, "");
        stringValue = toParse;
        rawValue = stringValue;
        type = String.class;
    }
    
    private void handleBoolType(String value) {
        isBool = true;
        String toParse = value.replace(BOOL_KEY, "");
        boolValue = Boolean.parseBoolean(toParse);
        rawValue = boolValue;
        type = Boolean.class;
    }
    
    private void handleFloatType(String value) {
        isFloat = true;
        String toParse = value.replace(FLOAT_KEY, "");
        floatValue = Float.parseFloat(toParse);
        rawValue = floatValue;
        type = Float.class;
    }
    
    private void handleDrawableType(String value) {
        isDrawable = true;
        String toParse = value.replace(DRAWABLE_KEY, "");
        drawableValue = toParse;
        rawValue = drawableValue;
        type = Integer.class;
    }
    
    private void handleStringResourceType(String value) {
        // A string resource is reported as a plain string: isString is set and the looked-up text
        // is stored, so callers cannot tell the two forms apart afterwards.
        isString = true;
        String toParse = value.replace(STRING_RESOURCE_KEY, "");
        String pn = VPApplication.staticContext.getPackageName();
        // An unknown resource name gives id 0, and getString(0) throws
        // Resources.NotFoundException, which escapes the constructor.
        int id = VPApplication.staticContext.getResources().getIdentifier(toParse, "string", pn);
        stringValue = VPApplication.staticContext.getResources().getString(id);
        rawValue = stringValue;
        type = String.class;        
    }
    
    private void handleClassType(String value) {
        isClass = true;
        String toParse = value.replace(CLASS_KEY, "");
        // A missing class is only logged: classValue, rawValue and type stay null while isClass is
        // still true.
        try {
            classValue = Class.forName(toParse);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        rawValue = classValue;
        type = classValue;
    }

    public boolean isBool() {
        return isBool;
    }

    public boolean isString() {
        return isString;
    }
    
    public boolean isFloat() {
        return isFloat;
    }
    
    public boolean isInt() {
        return isInt;
    }
    
    public boolean isClass() {
        return isClass;
    }
    
    @Override
    public String toString() {
        // Flags are checked in the order int, float, bool, string, class; a drawable entry, or one
        // built from null, prints UnrecognizedValue.
        return isInt ? intValue + "\n" : isFloat ? floatValue + "\n" : isBool ? boolValue
                + "\n" : isString ? stringValue + "\n"
                : isClass ? classValue.getName() + "\n" : "UnrecognizedValue\n";
    }
    
    /**
     * A new Pair is built on each call; both members are null when the constructor was given null.
     */
    public Pair<Class<?>, Object> getTypeValuePair() {
        return new Pair<Class<?>, Object>(type, rawValue);
    }
}
