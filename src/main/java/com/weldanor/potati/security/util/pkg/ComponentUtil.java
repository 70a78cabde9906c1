/*
 * Converts Android ComponentName values to and from "package|class" strings, the form kept in
 * string sets, and tests such sets for membership by exact component or by package.
 */
package com.weldanor.potati.security.util.pkg;

import android.content.ComponentName;

import com.weldanor.potati.security.data.model.PackageVO;

import java.util.HashSet;
import java.util.Set;

public class ComponentUtil {
    public static final String SEPARATOR = "|";
    /**
     * The pipe is a regex metacharacter, so split needs it escaped as "\\|".
     */
    public static final String REGEXP = "\\".concat(SEPARATOR);

    public static Set<String> getComponentNamesAsString(Set<ComponentName> values) {
        Set<String> result = new HashSet<>();

        // Null or empty input yields an empty, non-null set, and null elements are skipped.
        if (values != null && !values.isEmpty()) {
            for (ComponentName cn : values) {
                if (cn != null) {
                    result.add(cn.getPackageName() + SEPARATOR + cn.getClassName());
                }
            }
            return result;
        } else {
            return result;
        }
    }

    public static Set<ComponentName> getComponentNames(Set<String> values) {
        Set<ComponentName> names = new HashSet<>();
        for (String value : values) {
            names.add(stringToComponentName(value));
        }
        return names;
    }

    public static ComponentName stringToComponentName(String value) {
        String[] parts = value.split(REGEXP);
        // Only a string with exactly one separator maps to a component: "a.b|C" gives package a.b
        // and class C, while "a.b" or "a|b|c" gives null.
        return (parts.length == 2) ? new ComponentName(parts[0], parts[1]) : null;
    }

    public static String componentNameToString(ComponentName componentName) {
        return componentName.getPackageName() + SEPARATOR + componentName.getClassName();
    }

    public static String componentNameToString(PackageVO pkg) {
        return pkg.getPackageName() + SEPARATOR + pkg.getClassName();
    }

    public static boolean isComponentNameRegistered(Set<String> set, ComponentName componentName, boolean strict) {
        if (set.contains(componentName.getPackageName() + SEPARATOR + componentName.getClassName()))
            return true;
        else if (!strict) {
            // Non-strict mode: any registered component of the same package matches
            for (String entry : set) {
                // The separator is part of the prefix, so package "com.a" does not match entries
                // of "com.ab".
                if (entry.startsWith(componentName.getPackageName() + SEPARATOR))
                    return true;
            }
        }
        return false;
    }

    public static boolean isComponentNameList(Set<String> set) {
        // The set's toString joins all entries, so one entry holding a separator makes the whole
        // set count as the separated form; null and empty sets count too.
        return set == null || set.isEmpty() || set.toString().contains(SEPARATOR);
    }

}
