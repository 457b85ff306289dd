// Replaces the test plan format library: a test plan file of format 1.0.
package io.qameta.allure.testfilter;

import java.util.List;

public class TestPlanV1_0 {

    private List<TestCase> tests;

    public String getVersion() {
        return "1.0";
    }

    public List<TestCase> getTests() {
        return tests;
    }

    public TestPlanV1_0 setTests(final List<TestCase> tests) {
        this.tests = tests;
        return this;
    }

    /**
     * A planned test: its id and the selector that finds it.
     */
    public static class TestCase {

        private String id;
        private String selector;

        public String getId() {
            return id;
        }

        public TestCase setId(final String id) {
            this.id = id;
            return this;
        }

        public String getSelector() {
            return selector;
        }

        public TestCase setSelector(final String selector) {
            this.selector = selector;
            return this;
        }
    }
}
