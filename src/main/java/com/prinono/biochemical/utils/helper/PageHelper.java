/*
 * Keeps a list reference, a page size and a 1-based current page; the move methods clamp the page,
 * and currentList copies out the slice for it.
 */
package com.prinono.biochemical.utils.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages a fixed list. Pages count from 1, and moves stay within 1 and the page count; an empty
 * list has 0 pages and an empty current page.
 */
public class PageHelper<T> {
    private final List<? extends T> data;
    private final int pageSize;
    private int currentPage = 1;

    public PageHelper(List<? extends T> data, int pageSize) {
        this.data = data;
        this.pageSize = pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    //总页数，向上取整
    public int getPageNum() {
        // Ceiling division: 23 items at size 10 give (23 + 9) / 10 = 3 pages; a page size of 0
        // throws ArithmeticException.
        return (data.size() + pageSize - 1) / pageSize;
    }

    //首页
    public void headPage() {
        currentPage = 1;
    }

    //尾页
    public void lastPage() {
        currentPage = Math.max(1, getPageNum());
    }

    //上一页
    public void prePage() {
        currentPage = Math.max(1, currentPage - 1);
    }

    //下一页
    public void nextPage() {
        // The outer max keeps page 1 when there are 0 pages, since min(0, 2) alone would give 0.
        currentPage = Math.max(1, Math.min(getPageNum(), currentPage + 1));
    }

    //当前页数据
    public List<T> currentList() {
        int from = (currentPage - 1) * pageSize;
        // Page 3 of 23 items at size 10 covers indexes 20 to 22; the copy lets callers change the
        // result without touching the source list.
        return new ArrayList<>(data.subList(from, Math.min(from + pageSize, data.size())));
    }
}
