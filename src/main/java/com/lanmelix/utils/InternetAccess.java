package com.lanmelix.utils;

/**
 * Type of MyApplication.IA. The field is declared but nothing reads or assigns it, so the class
 * holds no members.
 */
public class InternetAccess {
}
