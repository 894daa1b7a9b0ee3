/*
 * Plain bean tree that fastjson fills from the server UI config JSON in FileUtil.getUiConfig; each
 * level has the implicit no-arg constructor and setters for that binding, and any level missing
 * from the JSON stays null.
 */
package com.velnodor.suregna.framework.bean;

/**
 * Texts of the server's appAndroidUi.json: hcg.resultChartPage.dialogTrendLine/dialogTrendValue.
 */
public class ServerUiConfig {

    /**
     * Null when the JSON has no hcg object, so readers check each step on the way down to the
     * dialog texts.
     */
    private Hcg hcg;

    public Hcg getHcg() {
        return hcg;
    }

    public void setHcg(Hcg hcg) {
        this.hcg = hcg;
    }

    public static class Hcg {

        private ResultChartPage resultChartPage;

        public ResultChartPage getResultChartPage() {
            return resultChartPage;
        }

        public void setResultChartPage(ResultChartPage resultChartPage) {
            this.resultChartPage = resultChartPage;
        }

        /**
         * Holds two dialogs of the same shape, one for the trend line and one for the trend value.
         */
        public static class ResultChartPage {

            private DialogTrend dialogTrendLine;
            private DialogTrend dialogTrendValue;

            public DialogTrend getDialogTrendLine() {
                return dialogTrendLine;
            }

            public void setDialogTrendLine(DialogTrend dialogTrendLine) {
                this.dialogTrendLine = dialogTrendLine;
            }

            public DialogTrend getDialogTrendValue() {
                return dialogTrendValue;
            }

            public void setDialogTrendValue(DialogTrend dialogTrendValue) {
                this.dialogTrendValue = dialogTrendValue;
            }
        }

        /**
         * Title, second title and body of one dialog; each is null when absent from the JSON.
         */
        public static class DialogTrend {

            private String title;
            private String title2;
            private String content;

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getTitle2() {
                return title2;
            }

            public void setTitle2(String title2) {
                this.title2 = title2;
            }

            public String getContent() {
                return content;
            }

            public void setContent(String content) {
                this.content = content;
            }
        }
    }
}
