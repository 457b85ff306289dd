// Replaces the Allure client library: one page of a search; pages are numbered from 0.
package io.qameta.allure.ee.client.dto;

import java.util.List;

public class Page<T> {

    private List<T> content;
    private int number;
    private int totalPages;

    public List<T> getContent() {
        return content;
    }

    public int getNumber() {
        return number;
    }

    public Page<T> setNumber(final int number) {
        this.number = number;
        return this;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
