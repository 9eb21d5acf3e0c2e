/*
 * Builds a mutable list holding one empty string, so it is not an empty list.
 */
package com.brivavel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Easily create lists
 */
public class ListUtils {

    public static List<String> emptyStringList() {
        List<String> list = new ArrayList<>();
        list.add("");
        return list;
    }
}
