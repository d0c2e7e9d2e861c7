package de.braretix.news.util

/**
 * Reads the rows from offset to offset + limit through a query that is paged by page index and
 * page size. An offset that is not a multiple of the limit spans two pages.
 */
fun <T> convertPaging(offset: Int, limit: Int, fetchPage: (pageIndex: Int, pageSize: Int) -> List<T>): List<T> {
    // limit must be positive; zero throws ArithmeticException.
    val firstPage = offset / limit
    val skip = offset % limit
    // E.g. offset 5, limit 3: pages 1 and 2 hold rows 3–8; dropping 2 and taking 3 leaves rows
    // 5–7.
    val rows = fetchPage(firstPage, limit) + if (skip > 0) fetchPage(firstPage + 1, limit) else emptyList()
    return rows.drop(skip).take(limit)
}
