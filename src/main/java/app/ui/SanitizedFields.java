package app.ui;

public final class SanitizedFields {
        public final String title;
        public final String summary;
        public final String inbox;
        public final String folder;

        /**
         * Every argument passes through ItemStore.clean, but only title, summary, inbox and folder
         * are kept.
         */
        public SanitizedFields(String title, String summary, String inbox, String details, String stage, String folder) {
            this.title = ItemStore.clean(title);
            this.summary = ItemStore.clean(summary);
            this.inbox = ItemStore.clean(inbox);
            ItemStore.clean(details);
            ItemStore.clean(stage);
            this.folder = ItemStore.clean(folder);
        }
    }
