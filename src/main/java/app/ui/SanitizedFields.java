/*
 * Immutable set of four text fields, each produced by the repository's clean method inside the
 * constructor.
 */
package app.ui;

public final class SanitizedFields {
        public final String title;
        public final String summary;
        public final String inbox;
        public final String folder;

        /**
         * Every argument passes through OnlyIdeasRepository.clean, but only title, summary, inbox and folder
         * are kept.
         */
        public SanitizedFields(String title, String summary, String inbox, String details, String stage, String folder) {
            this.title = OnlyIdeasRepository.clean(title);
            this.summary = OnlyIdeasRepository.clean(summary);
            this.inbox = OnlyIdeasRepository.clean(inbox);
            // The calls keep the argument order, so clean runs on details and stage between inbox
            // and folder.
            OnlyIdeasRepository.clean(details);
            OnlyIdeasRepository.clean(stage);
            this.folder = OnlyIdeasRepository.clean(folder);
        }
    }
