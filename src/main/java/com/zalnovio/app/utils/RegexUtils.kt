package com.zalnovio.app.utils

/**
 * Returns every non-overlapping match of regex in str, in order; an empty list when there is none.
 */
fun findAllMatches(str: String, regex: String): List<String> =
    Regex(regex).findAll(str).map { it.value }.toList()
