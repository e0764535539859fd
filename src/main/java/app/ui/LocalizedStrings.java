/*
 * Looks up one user-interface string by an integer key, in the language chosen by a stored locale
 * index. getLabel passes the key through LocaleSource.IconIndex.resolve and switches on the
 * returned value across cases 0 to 98. Each case hands twelve string literals to pick, which
 * returns the one at localeIndex, capped from above at the last entry. The only state is the
 * public localeIndex field, which is read on every lookup, so assigning it changes the language of
 * all later calls without a new object. A resolved value outside 0 to 98 yields an empty string.
 */
package app.ui;

import app.state.LocaleSource;

/**
 * Translation table for the Agent interface. Each label is listed in the
 * order English, Simplified Chinese, Traditional Chinese (Taiwan),
 * Traditional Chinese (Hong Kong), Japanese, Korean, Vietnamese, French,
 * Spanish, German, Russian and Arabic, and is picked by the locale index.
 */
public final class LocalizedStrings {
    /**
     * pick reads this field on every call rather than each label copying it once, so assigning a
     * new value changes every later getLabel result. Values 0 to 11 each select their own slot in
     * a twelve-entry list, and 11 and above all select the twelfth. The value must be zero or
     * more: pick bounds it only from above, so a negative value reaches the array access and
     * throws ArrayIndexOutOfBoundsException.
     */
    public int localeIndex;

    /**
     * Stores the index as given, with no range check. An out-of-range value is only dealt with
     * later, when pick caps it or fails on it.
     */
    public LocalizedStrings(int localeIndex) {
        this.localeIndex = localeIndex;
    }

    /**
     * Nothing is built ahead of time. Each call runs one resolve, enters one switch arm and passes
     * that arm's twelve literals to pick as a new varargs array, so every lookup allocates that
     * array again. Example: with localeIndex 0, a key that resolves to 87 returns "Send"; with
     * localeIndex 9 it returns the tenth entry of that same list.
     */
    public String getLabel(int key) {
        // The switch uses the value resolve returns, not key itself, so the case numbers below are
        // resolved values; two keys that resolve to the same value get the same label. Whether the
        // default arm is ever reached depends on what resolve returns for a given key.
        switch (LocaleSource.IconIndex.resolve(key)) {
            // Resolved value 0 gives the "Back" label. The second, third and fourth entries are
            // the same escaped text, yet each keeps its own slot, because pick finds a translation
            // only by position. Merging them would shift every later entry one place, so
            // localeIndex 4 would then get the text meant for index 5.
            case 0:
                return pick(
                    "Back",
                    "\u8fd4\u56de",
                    "\u8fd4\u56de",
                    "\u8fd4\u56de",
                    "\u623b\u308b",
                    "\ub4a4\ub85c",
                    "Quay l\u1ea1i",
                    "Retour",
                    "Atr\u00e1s",
                    "Zur\u00fcck",
                    "\u041d\u0430\u0437\u0430\u0434",
                    "\u0631\u062c\u0648\u0639"
                );
            // Resolved value 1. The third and fourth entries repeat the same escaped text. Both
            // must stay so the list still holds twelve entries and localeIndex 3 lands on the
            // fourth entry rather than the fifth. With localeIndex 0, or with the no-argument
            // constructor, the result is "Language Agent".
            case 1:
                return pick(
                    "Language Agent",
                    "\u8bed\u8a00\u667a\u80fd\u4f53",
                    "\u8a9e\u8a00\u667a\u80fd\u9ad4",
                    "\u8a9e\u8a00\u667a\u80fd\u9ad4",
                    "\u8a00\u8a9e\u30a8\u30fc\u30b8\u30a7\u30f3\u30c8",
                    "\uc5b8\uc5b4 \uc5d0\uc774\uc804\ud2b8",
                    "Tr\u1ee3 l\u00fd ng\u00f4n ng\u1eef",
                    "Agent linguistique",
                    "Agente de idiomas",
                    "Sprachagent",
                    "\u042f\u0437\u044b\u043a\u043e\u0432\u043e\u0439 \u0430\u0433\u0435\u043d\u0442",
                    "\u0648\u0643\u064a\u0644 \u0627\u0644\u0644\u063a\u0629"
                );
            // Resolved value 2. Six of the entries begin with the same literal AI prefix and
            // differ only after it. As in every other arm, any localeIndex from 11 upward returns
            // the twelfth entry here, because pick caps the index at length minus one, which is
            // 11.
            case 2:
                return pick(
                    "AI Agent",
                    "AI \u667a\u80fd\u4f53",
                    "AI \u667a\u80fd\u9ad4",
                    "AI \u667a\u80fd\u9ad4",
                    "AI \u30a8\u30fc\u30b8\u30a7\u30f3\u30c8",
                    "AI \uc5d0\uc774\uc804\ud2b8",
                    "T\u00e1c nh\u00e2n AI",
                    "Agent IA",
                    "Agente de IA",
                    "KI-Agent",
                    "\u0418\u0418-\u0430\u0433\u0435\u043d\u0442",
                    "\u0648\u0643\u064a\u0644 \u0627\u0644\u0630\u0643\u0627\u0621 \u0627\u0644\u0627\u0635\u0637\u0646\u0627\u0639\u064a"
                );
            // Resolved value 3 returns a short descriptive phrase rather than an action label. All
            // twelve entries here are distinct; even the third and fourth differ in one escaped
            // character. An edit to one slot therefore never carries over to another, and each
            // slot must be changed on its own.
            case 3:
                return pick(
                    "A focused conversation",
                    "\u4e13\u6ce8\u7684\u5bf9\u8bdd",
                    "\u5c08\u6ce8\u7684\u5c0d\u8a71",
                    "\u5c08\u6ce8\u5605\u5c0d\u8a71",
                    "\u96c6\u4e2d\u3067\u304d\u308b\u4f1a\u8a71",
                    "\uc9d1\uc911\ud558\ub294 \ub300\ud654",
                    "Cu\u1ed9c tr\u00f2 chuy\u1ec7n t\u1eadp trung",
                    "Conversation cibl\u00e9e",
                    "Conversaci\u00f3n centrada",
                    "Fokussiertes Gespr\u00e4ch",
                    "\u0414\u0438\u0430\u043b\u043e\u0433 \u0434\u043b\u044f \u0440\u0430\u0431\u043e\u0442\u044b",
                    "\u0645\u062d\u0627\u062f\u062b\u0629 \u0645\u0631\u0643\u0632\u0629"
                );
            // Resolved value 4, the label for starting something new. Like every arm it returns
            // directly, so it never falls through into case 5 and needs no break. With localeIndex
            // 8 the result is the ninth entry. The third and fourth entries are identical.
            case 4:
                return pick(
                    "New",
                    "\u65b0\u5efa",
                    "\u65b0\u589e",
                    "\u65b0\u589e",
                    "\u65b0\u898f",
                    "\uc0c8 \ub300\ud654",
                    "M\u1edbi",
                    "Nouveau",
                    "Nuevo",
                    "Neu",
                    "\u041d\u043e\u0432\u044b\u0439",
                    "\u062c\u062f\u064a\u062f"
                );
            // Resolved value 5, a one-word action whose confirmation question and failure text are
            // the arms for 6 and 7. This class does not tie the three together; a caller requests
            // each value separately, so rewording the action here does not update the other two.
            case 5:
                return pick(
                    "Archive",
                    "\u5f52\u6863",
                    "\u5c01\u5b58",
                    "\u5c01\u5b58",
                    "\u30a2\u30fc\u30ab\u30a4\u30d6",
                    "\ubcf4\uad00",
                    "L\u01b0u tr\u1eef",
                    "Archiver",
                    "Archivar",
                    "Archivieren",
                    "\u0410\u0440\u0445\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c",
                    "\u0623\u0631\u0634\u0641\u0629"
                );
            // Resolved value 6 returns a full question of about a dozen English words. pick does
            // no truncation or wrapping, so the whole sentence comes back as one string in any
            // locale. With localeIndex 7 the eighth entry is returned, and the layout has to fit
            // that entry's length, not only the English one.
            case 6:
                return pick(
                    "Archive this conversation? Its messages and task history remain safely retained.",
                    "\u5f52\u6863\u6b64\u5bf9\u8bdd\u5417\uff1f\u6d88\u606f\u548c\u4efb\u52a1\u8bb0\u5f55\u4f1a\u88ab\u5b89\u5168\u4fdd\u7559\u3002",
                    "\u8981\u5c01\u5b58\u6b64\u5c0d\u8a71\u55ce\uff1f\u8a0a\u606f\u548c\u4efb\u52d9\u8a18\u9304\u6703\u5b89\u5168\u4fdd\u7559\u3002",
                    "\u5c01\u5b58\u5462\u500b\u5c0d\u8a71\uff1f\u8a0a\u606f\u540c\u4efb\u52d9\u8a18\u9304\u6703\u5b89\u5168\u4fdd\u7559\u3002",
                    "\u3053\u306e\u4f1a\u8a71\u3092\u30a2\u30fc\u30ab\u30a4\u30d6\u3057\u307e\u3059\u304b\uff1f\u30e1\u30c3\u30bb\u30fc\u30b8\u3068\u30bf\u30b9\u30af\u5c65\u6b74\u306f\u5b89\u5168\u306b\u4fdd\u6301\u3055\u308c\u307e\u3059\u3002",
                    "\uc774 \ub300\ud654\ub97c \ubcf4\uad00\ud560\uae4c\uc694? \uba54\uc2dc\uc9c0\uc640 \uc791\uc5c5 \uae30\ub85d\uc740 \uc548\uc804\ud558\uac8c \uc720\uc9c0\ub429\ub2c8\ub2e4.",
                    "L\u01b0u tr\u1eef cu\u1ed9c tr\u00f2 chuy\u1ec7n n\u00e0y? Tin nh\u1eafn v\u00e0 l\u1ecbch s\u1eed t\u00e1c v\u1ee5 v\u1eabn \u0111\u01b0\u1ee3c gi\u1eef an to\u00e0n.",
                    "Archiver cette conversation ? Les messages et l\u2019historique des t\u00e2ches resteront conserv\u00e9s en toute s\u00e9curit\u00e9.",
                    "\u00bfArchivar esta conversaci\u00f3n? Los mensajes y el historial de tareas se conservar\u00e1n de forma segura.",
                    "Diese Unterhaltung archivieren? Nachrichten und Aufgabenverlauf bleiben sicher erhalten.",
                    "\u0410\u0440\u0445\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u044d\u0442\u043e\u0442 \u0434\u0438\u0430\u043b\u043e\u0433? \u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0438 \u0438\u0441\u0442\u043e\u0440\u0438\u044f \u0437\u0430\u0434\u0430\u0447 \u0431\u0443\u0434\u0443\u0442 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b.",
                    "\u0647\u0644 \u062a\u0631\u064a\u062f \u0623\u0631\u0634\u0641\u0629 \u0647\u0630\u0647 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629\u061f \u0633\u062a\u0638\u0644 \u0627\u0644\u0631\u0633\u0627\u0626\u0644 \u0648\u0633\u062c\u0644 \u0627\u0644\u0645\u0647\u0627\u0645 \u0645\u062d\u0641\u0648\u0638\u0629 \u0628\u0623\u0645\u0627\u0646."
                );
            // Resolved value 7 returns a failure sentence. Nothing here records or checks whether
            // the operation failed. The string is chosen only by the resolved value and
            // localeIndex, so showing it at the right moment is left to the caller.
            case 7:
                return pick(
                    "Conversation could not be archived.",
                    "\u65e0\u6cd5\u5f52\u6863\u5bf9\u8bdd\u3002",
                    "\u7121\u6cd5\u5c01\u5b58\u5c0d\u8a71\u3002",
                    "\u5c01\u5b58\u5514\u5230\u5c0d\u8a71\u3002",
                    "\u4f1a\u8a71\u3092\u30a2\u30fc\u30ab\u30a4\u30d6\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
                    "\ub300\ud654\ub97c \ubcf4\uad00\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    "Kh\u00f4ng th\u1ec3 l\u01b0u tr\u1eef cu\u1ed9c tr\u00f2 chuy\u1ec7n.",
                    "Impossible d\u2019archiver la conversation.",
                    "No se pudo archivar la conversaci\u00f3n.",
                    "Die Unterhaltung konnte nicht archiviert werden.",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0430\u0440\u0445\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0434\u0438\u0430\u043b\u043e\u0433.",
                    "\u062a\u0639\u0630\u0651\u0631\u062a \u0623\u0631\u0634\u0641\u0629 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629."
                );
            // Resolved value 8. The eighth entry is the same literal as the first, and the third
            // and fourth entries are also identical. All of them stay in place, because removing a
            // duplicate would move each later translation down one slot and misalign every higher
            // localeIndex.
            case 8:
                return pick(
                    "Conversation",
                    "\u5bf9\u8bdd",
                    "\u5c0d\u8a71",
                    "\u5c0d\u8a71",
                    "\u4f1a\u8a71",
                    "\ub300\ud654",
                    "Cu\u1ed9c tr\u00f2 chuy\u1ec7n",
                    "Conversation",
                    "Conversaci\u00f3n",
                    "Unterhaltung",
                    "\u0414\u0438\u0430\u043b\u043e\u0433",
                    "\u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629"
                );
            // Resolved value 9 labels a group of actions. Like every arm it builds a new
            // twelve-element varargs array on each call, so repeated lookups of the same value
            // allocate each time. The strings returned are the same literal instances on every
            // call.
            case 9:
                return pick(
                    "Conversation actions",
                    "\u5bf9\u8bdd\u64cd\u4f5c",
                    "\u5c0d\u8a71\u64cd\u4f5c",
                    "\u5c0d\u8a71\u64cd\u4f5c",
                    "\u4f1a\u8a71\u306e\u64cd\u4f5c",
                    "\ub300\ud654 \uc791\uc5c5",
                    "Thao t\u00e1c tr\u00f2 chuy\u1ec7n",
                    "Actions de conversation",
                    "Acciones de conversaci\u00f3n",
                    "Unterhaltungsaktionen",
                    "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0431\u0435\u0441\u0435\u0434\u044b",
                    "\u0625\u062c\u0631\u0627\u0621\u0627\u062a \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629"
                );
            // Resolved value 10. Because the third and fourth entries match, localeIndex 2 and
            // localeIndex 3 return the same text. A value of 12 or more behaves exactly like 11
            // and returns the twelfth entry.
            case 10:
                return pick(
                    "Session settings",
                    "\u4f1a\u8bdd\u8bbe\u7f6e",
                    "\u5c0d\u8a71\u8a2d\u5b9a",
                    "\u5c0d\u8a71\u8a2d\u5b9a",
                    "\u30bb\u30c3\u30b7\u30e7\u30f3\u8a2d\u5b9a",
                    "\uc138\uc158 \uc124\uc815",
                    "C\u00e0i \u0111\u1eb7t phi\u00ean",
                    "Param\u00e8tres de session",
                    "Ajustes de sesi\u00f3n",
                    "Sitzungseinstellungen",
                    "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0441\u0435\u0430\u043d\u0441\u0430",
                    "\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062c\u0644\u0633\u0629"
                );
            // Resolved value 11, the name of a text field. The first entry is what a
            // default-constructed instance returns, because localeIndex starts at 0 there. The
            // third and fourth entries are identical.
            case 11:
                return pick(
                    "Conversation name",
                    "\u5bf9\u8bdd\u540d\u79f0",
                    "\u5c0d\u8a71\u540d\u7a31",
                    "\u5c0d\u8a71\u540d\u7a31",
                    "\u4f1a\u8a71\u540d",
                    "\ub300\ud654 \uc774\ub984",
                    "T\u00ean cu\u1ed9c tr\u00f2 chuy\u1ec7n",
                    "Nom de la conversation",
                    "Nombre de la conversaci\u00f3n",
                    "Unterhaltungsname",
                    "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0434\u0438\u0430\u043b\u043e\u0433\u0430",
                    "\u0627\u0633\u0645 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629"
                );
            // Resolved value 12 gives hint text for a name input. The class sets no length limit:
            // the word "short" is only wording, and neither getLabel nor pick counts characters.
            // The third and fourth entries match.
            case 12:
                return pick(
                    "Enter a short name",
                    "\u8f93\u5165\u7b80\u77ed\u540d\u79f0",
                    "\u8f38\u5165\u7c21\u77ed\u540d\u7a31",
                    "\u8f38\u5165\u7c21\u77ed\u540d\u7a31",
                    "\u77ed\u3044\u540d\u524d\u3092\u5165\u529b",
                    "\uc9e7\uc740 \uc774\ub984 \uc785\ub825",
                    "Nh\u1eadp t\u00ean ng\u1eafn",
                    "Saisissez un nom court",
                    "Escribe un nombre breve",
                    "Kurzen Namen eingeben",
                    "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u043e\u0440\u043e\u0442\u043a\u043e\u0435 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435",
                    "\u0623\u062f\u062e\u0644 \u0627\u0633\u0645\u064b\u0627 \u0642\u0635\u064a\u0631\u064b\u0627"
                );
            // Resolved value 13, a button label for saving the name. Values 13 to 16 cover the
            // save action, its in-progress text, success and failure, each in a separate arm. A
            // caller moving through these states must request each value in turn. The third and
            // fourth entries match.
            case 13:
                return pick(
                    "Save name",
                    "\u4fdd\u5b58\u540d\u79f0",
                    "\u5132\u5b58\u540d\u7a31",
                    "\u5132\u5b58\u540d\u7a31",
                    "\u540d\u524d\u3092\u4fdd\u5b58",
                    "\uc774\ub984 \uc800\uc7a5",
                    "L\u01b0u t\u00ean",
                    "Enregistrer le nom",
                    "Guardar nombre",
                    "Namen speichern",
                    "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435",
                    "\u062d\u0641\u0638 \u0627\u0644\u0627\u0633\u0645"
                );
            // Resolved value 14 returns in-progress text. Every entry ends in the same escape,
            // which is part of the literal and is returned unchanged. Unlike in the neighbouring
            // arms, the third and fourth entries differ here, so each needs its own edit.
            case 14:
                return pick(
                    "Saving name\u2026",
                    "\u6b63\u5728\u4fdd\u5b58\u540d\u79f0\u2026",
                    "\u6b63\u5728\u5132\u5b58\u540d\u7a31\u2026",
                    "\u5132\u5b58\u7dca\u540d\u7a31\u2026",
                    "\u540d\u524d\u3092\u4fdd\u5b58\u4e2d\u2026",
                    "\uc774\ub984 \uc800\uc7a5 \uc911\u2026",
                    "\u0110ang l\u01b0u t\u00ean\u2026",
                    "Enregistrement du nom\u2026",
                    "Guardando nombre\u2026",
                    "Name wird gespeichert\u2026",
                    "\u0421\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435\u2026",
                    "\u062c\u0627\u0631\u064d \u062d\u0641\u0638 \u0627\u0644\u0627\u0633\u0645\u2026"
                );
            // Resolved value 15, the success text after saving a name. The third and fourth
            // entries are identical. With localeIndex 1 the second entry is returned; with
            // localeIndex 0 the English sentence is returned, ending in the full stop it is
            // written with.
            case 15:
                return pick(
                    "Conversation name saved.",
                    "\u5bf9\u8bdd\u540d\u79f0\u5df2\u4fdd\u5b58\u3002",
                    "\u5c0d\u8a71\u540d\u7a31\u5df2\u5132\u5b58\u3002",
                    "\u5c0d\u8a71\u540d\u7a31\u5df2\u5132\u5b58\u3002",
                    "\u4f1a\u8a71\u540d\u3092\u4fdd\u5b58\u3057\u307e\u3057\u305f\u3002",
                    "\ub300\ud654 \uc774\ub984\uc744 \uc800\uc7a5\ud588\uc2b5\ub2c8\ub2e4.",
                    "\u0110\u00e3 l\u01b0u t\u00ean cu\u1ed9c tr\u00f2 chuy\u1ec7n.",
                    "Nom de la conversation enregistr\u00e9.",
                    "Nombre de la conversaci\u00f3n guardado.",
                    "Unterhaltungsname gespeichert.",
                    "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0434\u0438\u0430\u043b\u043e\u0433\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e.",
                    "\u062a\u0645 \u062d\u0641\u0638 \u0627\u0633\u0645 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629."
                );
            // Resolved value 16, the failure counterpart of 15. The two arms are independent
            // lists, so a translator who changes one slot in 15 must check the same slot here.
            // Nothing keeps the wording of paired messages consistent.
            case 16:
                return pick(
                    "Conversation name could not be saved.",
                    "\u65e0\u6cd5\u4fdd\u5b58\u5bf9\u8bdd\u540d\u79f0\u3002",
                    "\u7121\u6cd5\u5132\u5b58\u5c0d\u8a71\u540d\u7a31\u3002",
                    "\u5132\u5b58\u5514\u5230\u5c0d\u8a71\u540d\u7a31\u3002",
                    "\u4f1a\u8a71\u540d\u3092\u4fdd\u5b58\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
                    "\ub300\ud654 \uc774\ub984\uc744 \uc800\uc7a5\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    "Kh\u00f4ng th\u1ec3 l\u01b0u t\u00ean cu\u1ed9c tr\u00f2 chuy\u1ec7n.",
                    "Impossible d\u2019enregistrer le nom.",
                    "No se pudo guardar el nombre.",
                    "Der Name konnte nicht gespeichert werden.",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435.",
                    "\u062a\u0639\u0630\u0651\u0631 \u062d\u0641\u0638 \u0627\u0633\u0645 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629."
                );
            // Resolved value 17 labels an automatic renaming action. The third and fourth entries
            // match. The fifth entry begins with the same literal AI prefix as most others but has
            // no space after it; pick returns entries exactly as written, so that difference shows
            // on screen.
            case 17:
                return pick(
                    "AI auto-rename",
                    "AI \u81ea\u52a8\u547d\u540d",
                    "AI \u81ea\u52d5\u547d\u540d",
                    "AI \u81ea\u52d5\u547d\u540d",
                    "AI\u3067\u81ea\u52d5\u547d\u540d",
                    "AI \uc790\ub3d9 \uc774\ub984",
                    "AI t\u1ef1 \u0111\u1eb7t t\u00ean",
                    "Renommer avec l\u2019IA",
                    "Renombrar con IA",
                    "Mit KI benennen",
                    "\u041d\u0430\u0437\u0432\u0430\u0442\u044c \u0441 \u043f\u043e\u043c\u043e\u0449\u044c\u044e \u0418\u0418",
                    "\u062a\u0633\u0645\u064a\u0629 \u062a\u0644\u0642\u0627\u0626\u064a\u0629 \u0628\u0627\u0644\u0630\u0643\u0627\u0621 \u0627\u0644\u0627\u0635\u0637\u0646\u0627\u0639\u064a"
                );
            // Resolved value 18 is in-progress text for creating a name and, like 14, every entry
            // ends with the same escape. Here too the third and fourth entries differ, so a change
            // to one does not cover the other.
            case 18:
                return pick(
                    "Creating a name\u2026",
                    "\u6b63\u5728\u751f\u6210\u540d\u79f0\u2026",
                    "\u6b63\u5728\u7522\u751f\u540d\u7a31\u2026",
                    "\u7522\u751f\u7dca\u540d\u7a31\u2026",
                    "\u540d\u524d\u3092\u4f5c\u6210\u4e2d\u2026",
                    "\uc774\ub984 \uc0dd\uc131 \uc911\u2026",
                    "\u0110ang t\u1ea1o t\u00ean\u2026",
                    "Cr\u00e9ation du nom\u2026",
                    "Creando nombre\u2026",
                    "Name wird erstellt\u2026",
                    "\u0421\u043e\u0437\u0434\u0430\u0451\u043c \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435\u2026",
                    "\u062c\u0627\u0631\u064d \u0625\u0646\u0634\u0627\u0621 \u0627\u0644\u0627\u0633\u0645\u2026"
                );
            // Resolved value 19 reports that the name was updated. It is a separate arm from 15
            // even though both confirm a new name; the caller chooses between them, this class
            // does not. The third and fourth entries are identical.
            case 19:
                return pick(
                    "Conversation name updated.",
                    "\u5bf9\u8bdd\u540d\u79f0\u5df2\u66f4\u65b0\u3002",
                    "\u5c0d\u8a71\u540d\u7a31\u5df2\u66f4\u65b0\u3002",
                    "\u5c0d\u8a71\u540d\u7a31\u5df2\u66f4\u65b0\u3002",
                    "\u4f1a\u8a71\u540d\u3092\u66f4\u65b0\u3057\u307e\u3057\u305f\u3002",
                    "\ub300\ud654 \uc774\ub984\uc744 \uc5c5\ub370\uc774\ud2b8\ud588\uc2b5\ub2c8\ub2e4.",
                    "\u0110\u00e3 c\u1eadp nh\u1eadt t\u00ean cu\u1ed9c tr\u00f2 chuy\u1ec7n.",
                    "Nom de la conversation mis \u00e0 jour.",
                    "Nombre de la conversaci\u00f3n actualizado.",
                    "Unterhaltungsname aktualisiert.",
                    "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0434\u0438\u0430\u043b\u043e\u0433\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e.",
                    "\u062a\u0645 \u062a\u062d\u062f\u064a\u062b \u0627\u0633\u0645 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629."
                );
            // Resolved value 20, the failure text for the automatic rename. The first seven
            // entries start with the literal AI and the last five do not. That is only how those
            // literals are written; pick makes no adjustment to them.
            case 20:
                return pick(
                    "AI could not rename this conversation.",
                    "AI \u65e0\u6cd5\u4e3a\u6b64\u5bf9\u8bdd\u547d\u540d\u3002",
                    "AI \u7121\u6cd5\u70ba\u6b64\u5c0d\u8a71\u547d\u540d\u3002",
                    "AI \u5e6b\u5514\u5230\u5462\u500b\u5c0d\u8a71\u547d\u540d\u3002",
                    "AI\u3067\u4f1a\u8a71\u540d\u3092\u5909\u66f4\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
                    "AI\uac00 \ub300\ud654 \uc774\ub984\uc744 \ubcc0\uacbd\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    "AI kh\u00f4ng th\u1ec3 \u0111\u1ed5i t\u00ean cu\u1ed9c tr\u00f2 chuy\u1ec7n n\u00e0y.",
                    "L\u2019IA n\u2019a pas pu renommer cette conversation.",
                    "La IA no pudo renombrar esta conversaci\u00f3n.",
                    "Die KI konnte diese Unterhaltung nicht benennen.",
                    "\u0418\u0418 \u043d\u0435 \u0441\u043c\u043e\u0433 \u043d\u0430\u0437\u0432\u0430\u0442\u044c \u044d\u0442\u043e\u0442 \u0434\u0438\u0430\u043b\u043e\u0433.",
                    "\u062a\u0639\u0630\u0651\u0631 \u0639\u0644\u0649 \u0627\u0644\u0630\u0643\u0627\u0621 \u0627\u0644\u0627\u0635\u0637\u0646\u0627\u0639\u064a \u062a\u0633\u0645\u064a\u0629 \u0647\u0630\u0647 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629."
                );
            // Resolved value 21 labels a setting for new sessions. The string carries no on or off
            // state: getLabel returns the same text whatever the setting's value, so any state has
            // to be shown separately. The third and fourth entries match.
            case 21:
                return pick(
                    "Auto-name new sessions",
                    "\u81ea\u52a8\u547d\u540d\u65b0\u4f1a\u8bdd",
                    "\u81ea\u52d5\u547d\u540d\u65b0\u5c0d\u8a71",
                    "\u81ea\u52d5\u547d\u540d\u65b0\u5c0d\u8a71",
                    "\u65b0\u3057\u3044\u4f1a\u8a71\u3092\u81ea\u52d5\u547d\u540d",
                    "\uc0c8 \uc138\uc158 \uc790\ub3d9 \uc774\ub984",
                    "T\u1ef1 \u0111\u1eb7t t\u00ean phi\u00ean m\u1edbi",
                    "Nommer les nouvelles sessions",
                    "Nombrar sesiones nuevas",
                    "Neue Sitzungen benennen",
                    "\u0410\u0432\u0442\u043e\u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u043d\u043e\u0432\u044b\u0445 \u0441\u0435\u0430\u043d\u0441\u043e\u0432",
                    "\u062a\u0633\u0645\u064a\u0629 \u0627\u0644\u062c\u0644\u0633\u0627\u062a \u0627\u0644\u062c\u062f\u064a\u062f\u0629 \u062a\u0644\u0642\u0627\u0626\u064a\u064b\u0627"
                );
            // Resolved value 22 is explanatory text about quota use. It contains no amount,
            // because getLabel has no parameter to supply one, so the phrase is fixed for every
            // caller and locale. Most entries contain the literal AI among escaped text.
            case 22:
                return pick(
                    "Uses a small amount of your AI quota.",
                    "\u4f1a\u4f7f\u7528\u5c11\u91cf AI \u914d\u989d\u3002",
                    "\u6703\u4f7f\u7528\u5c11\u91cf AI \u914d\u984d\u3002",
                    "\u6703\u7528\u5c11\u91cf AI \u914d\u984d\u3002",
                    "AI\u5229\u7528\u67a0\u3092\u5c11\u91cf\u4f7f\u7528\u3057\u307e\u3059\u3002",
                    "AI \ud560\ub2f9\ub7c9\uc744 \uc18c\ub7c9 \uc0ac\uc6a9\ud569\ub2c8\ub2e4.",
                    "D\u00f9ng m\u1ed9t ph\u1ea7n nh\u1ecf h\u1ea1n m\u1ee9c AI.",
                    "Utilise une petite partie de votre quota IA.",
                    "Usa una peque\u00f1a parte de tu cuota de IA.",
                    "Verbraucht einen kleinen Teil des KI-Kontingents.",
                    "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442 \u043d\u0435\u0431\u043e\u043b\u044c\u0448\u0443\u044e \u0447\u0430\u0441\u0442\u044c \u043a\u0432\u043e\u0442\u044b \u0418\u0418.",
                    "\u064a\u0633\u062a\u062e\u062f\u0645 \u0642\u062f\u0631\u064b\u0627 \u0635\u063a\u064a\u0631\u064b\u0627 \u0645\u0646 \u062d\u0635\u0629 \u0627\u0644\u0630\u0643\u0627\u0621 \u0627\u0644\u0627\u0635\u0637\u0646\u0627\u0639\u064a."
                );
            // Values 23 to 25 form the progress, success and failure texts for saving a setting.
            // They are three separate arms that the caller must select in turn. Every entry here
            // ends with the same trailing escape, and the third and fourth entries differ.
            case 23:
                return pick(
                    "Saving setting\u2026",
                    "\u6b63\u5728\u4fdd\u5b58\u8bbe\u7f6e\u2026",
                    "\u6b63\u5728\u5132\u5b58\u8a2d\u5b9a\u2026",
                    "\u5132\u5b58\u7dca\u8a2d\u5b9a\u2026",
                    "\u8a2d\u5b9a\u3092\u4fdd\u5b58\u4e2d\u2026",
                    "\uc124\uc815 \uc800\uc7a5 \uc911\u2026",
                    "\u0110ang l\u01b0u c\u00e0i \u0111\u1eb7t\u2026",
                    "Enregistrement du r\u00e9glage\u2026",
                    "Guardando ajuste\u2026",
                    "Einstellung wird gespeichert\u2026",
                    "\u0421\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0443\u2026",
                    "\u062c\u0627\u0631\u064d \u062d\u0641\u0638 \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u2026"
                );
            // Resolved value 24, the success text for a saved setting. The third and fourth
            // entries are identical. With localeIndex 11 or any larger value the twelfth entry is
            // returned; with 10 the eleventh.
            case 24:
                return pick(
                    "Setting saved.",
                    "\u8bbe\u7f6e\u5df2\u4fdd\u5b58\u3002",
                    "\u8a2d\u5b9a\u5df2\u5132\u5b58\u3002",
                    "\u8a2d\u5b9a\u5df2\u5132\u5b58\u3002",
                    "\u8a2d\u5b9a\u3092\u4fdd\u5b58\u3057\u307e\u3057\u305f\u3002",
                    "\uc124\uc815\uc744 \uc800\uc7a5\ud588\uc2b5\ub2c8\ub2e4.",
                    "\u0110\u00e3 l\u01b0u c\u00e0i \u0111\u1eb7t.",
                    "R\u00e9glage enregistr\u00e9.",
                    "Ajuste guardado.",
                    "Einstellung gespeichert.",
                    "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430.",
                    "\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0625\u0639\u062f\u0627\u062f."
                );
            // Resolved value 25, the failure text matching 24. Each entry is a complete sentence
            // with its own closing punctuation. Callers should display it as is; appending a full
            // stop would double it in the English entry.
            case 25:
                return pick(
                    "Setting could not be saved.",
                    "\u65e0\u6cd5\u4fdd\u5b58\u8bbe\u7f6e\u3002",
                    "\u7121\u6cd5\u5132\u5b58\u8a2d\u5b9a\u3002",
                    "\u5132\u5b58\u5514\u5230\u8a2d\u5b9a\u3002",
                    "\u8a2d\u5b9a\u3092\u4fdd\u5b58\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
                    "\uc124\uc815\uc744 \uc800\uc7a5\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    "Kh\u00f4ng th\u1ec3 l\u01b0u c\u00e0i \u0111\u1eb7t.",
                    "Impossible d\u2019enregistrer le r\u00e9glage.",
                    "No se pudo guardar el ajuste.",
                    "Die Einstellung konnte nicht gespeichert werden.",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0443.",
                    "\u062a\u0639\u0630\u0651\u0631 \u062d\u0641\u0638 \u0627\u0644\u0625\u0639\u062f\u0627\u062f."
                );
            // Resolved value 26, a background sync status. Every entry ends with the same trailing
            // escape, and the third and fourth entries differ. Being plain text chosen only by
            // value, it says nothing about when syncing ends; the caller decides when to stop
            // showing it.
            case 26:
                return pick(
                    "Syncing conversation in the background\u2026",
                    "\u6b63\u5728\u540e\u53f0\u540c\u6b65\u5bf9\u8bdd\u2026",
                    "\u6b63\u5728\u80cc\u666f\u540c\u6b65\u5c0d\u8a71\u2026",
                    "\u80cc\u666f\u540c\u6b65\u7dca\u5c0d\u8a71\u2026",
                    "\u30d0\u30c3\u30af\u30b0\u30e9\u30a6\u30f3\u30c9\u3067\u4f1a\u8a71\u3092\u540c\u671f\u4e2d\u2026",
                    "\ubc31\uadf8\ub77c\uc6b4\ub4dc\uc5d0\uc11c \ub300\ud654 \ub3d9\uae30\ud654 \uc911\u2026",
                    "\u0110ang \u0111\u1ed3ng b\u1ed9 cu\u1ed9c tr\u00f2 chuy\u1ec7n trong n\u1ec1n\u2026",
                    "Synchronisation en arri\u00e8re-plan\u2026",
                    "Sincronizando en segundo plano\u2026",
                    "Unterhaltung wird im Hintergrund synchronisiert\u2026",
                    "\u0424\u043e\u043d\u043e\u0432\u0430\u044f \u0441\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u0434\u0438\u0430\u043b\u043e\u0433\u0430\u2026",
                    "\u062c\u0627\u0631\u064d \u0645\u0632\u0627\u0645\u0646\u0629 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u0641\u064a \u0627\u0644\u062e\u0644\u0641\u064a\u0629\u2026"
                );
            // Resolved value 27 labels the action to load older messages, and 28 is its
            // in-progress form. The third and fourth entries are identical here but differ in 28,
            // so edits to one arm do not carry to the other.
            case 27:
                return pick(
                    "Load older messages",
                    "\u52a0\u8f7d\u66f4\u65e9\u6d88\u606f",
                    "\u8f09\u5165\u8f03\u65e9\u8a0a\u606f",
                    "\u8f09\u5165\u8f03\u65e9\u8a0a\u606f",
                    "\u904e\u53bb\u306e\u30e1\u30c3\u30bb\u30fc\u30b8\u3092\u8aad\u307f\u8fbc\u3080",
                    "\uc774\uc804 \uba54\uc2dc\uc9c0 \ubd88\ub7ec\uc624\uae30",
                    "T\u1ea3i tin nh\u1eafn c\u0169 h\u01a1n",
                    "Charger les anciens messages",
                    "Cargar mensajes anteriores",
                    "\u00c4ltere Nachrichten laden",
                    "\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0441\u0442\u0430\u0440\u044b\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f",
                    "\u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0631\u0633\u0627\u0626\u0644 \u0627\u0644\u0623\u0642\u062f\u0645"
                );
            // Resolved value 28, the loading text for the action at 27. Every entry ends in the
            // same trailing escape. With localeIndex 5 the sixth entry is returned.
            case 28:
                return pick(
                    "Loading older messages\u2026",
                    "\u6b63\u5728\u52a0\u8f7d\u66f4\u65e9\u6d88\u606f\u2026",
                    "\u6b63\u5728\u8f09\u5165\u8f03\u65e9\u8a0a\u606f\u2026",
                    "\u8f09\u5165\u7dca\u8f03\u65e9\u8a0a\u606f\u2026",
                    "\u904e\u53bb\u306e\u30e1\u30c3\u30bb\u30fc\u30b8\u3092\u8aad\u307f\u8fbc\u307f\u4e2d\u2026",
                    "\uc774\uc804 \uba54\uc2dc\uc9c0 \ubd88\ub7ec\uc624\ub294 \uc911\u2026",
                    "\u0110ang t\u1ea3i tin nh\u1eafn c\u0169 h\u01a1n\u2026",
                    "Chargement des anciens messages\u2026",
                    "Cargando mensajes anteriores\u2026",
                    "\u00c4ltere Nachrichten werden geladen\u2026",
                    "\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0441\u0442\u0430\u0440\u044b\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f\u2026",
                    "\u062c\u0627\u0631\u064d \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0631\u0633\u0627\u0626\u0644 \u0627\u0644\u0623\u0642\u062f\u0645\u2026"
                );
            // Resolved value 29, a retry action for history, paired with the failure text at 30.
            // The third and fourth entries match. The generic retry label at 53 is a separate arm,
            // and choosing between the two is up to the caller.
            case 29:
                return pick(
                    "Retry conversation history",
                    "\u91cd\u8bd5\u5bf9\u8bdd\u8bb0\u5f55",
                    "\u91cd\u8a66\u5c0d\u8a71\u8a18\u9304",
                    "\u91cd\u8a66\u5c0d\u8a71\u8a18\u9304",
                    "\u4f1a\u8a71\u5c65\u6b74\u3092\u518d\u8a66\u884c",
                    "\ub300\ud654 \uae30\ub85d \ub2e4\uc2dc \uc2dc\ub3c4",
                    "Th\u1eed l\u1ea1i l\u1ecbch s\u1eed tr\u00f2 chuy\u1ec7n",
                    "R\u00e9essayer l\u2019historique",
                    "Reintentar el historial",
                    "Verlauf erneut laden",
                    "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443 \u0438\u0441\u0442\u043e\u0440\u0438\u0438",
                    "\u0625\u0639\u0627\u062f\u0629 \u0645\u062d\u0627\u0648\u0644\u0629 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0633\u062c\u0644"
                );
            // Resolved value 30. Several arms carry similar failure wording, such as 30 for
            // history and 93 for the conversation itself. They are separate lists with separate
            // case numbers, so a caller must use the number that matches the failure it met.
            case 30:
                return pick(
                    "Conversation history could not be loaded.",
                    "\u65e0\u6cd5\u52a0\u8f7d\u5bf9\u8bdd\u8bb0\u5f55\u3002",
                    "\u7121\u6cd5\u8f09\u5165\u5c0d\u8a71\u8a18\u9304\u3002",
                    "\u8f09\u5165\u5514\u5230\u5c0d\u8a71\u8a18\u9304\u3002",
                    "\u4f1a\u8a71\u5c65\u6b74\u3092\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
                    "\ub300\ud654 \uae30\ub85d\uc744 \ubd88\ub7ec\uc62c \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    "Kh\u00f4ng th\u1ec3 t\u1ea3i l\u1ecbch s\u1eed tr\u00f2 chuy\u1ec7n.",
                    "Impossible de charger l\u2019historique.",
                    "No se pudo cargar el historial.",
                    "Der Verlauf konnte nicht geladen werden.",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0438\u0441\u0442\u043e\u0440\u0438\u044e.",
                    "\u062a\u0639\u0630\u0651\u0631 \u062a\u062d\u0645\u064a\u0644 \u0633\u062c\u0644 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629."
                );
            // Resolved value 31, the preparing status. Its ready counterpart is 32 and its
            // unavailable counterpart is 33. The class has no notion of readiness; which of the
            // three is shown depends only on the value the caller resolves to.
            case 31:
                return pick(
                    "Getting AI Agent ready\u2026",
                    "\u6b63\u5728\u51c6\u5907 AI \u667a\u80fd\u4f53\u2026",
                    "\u6b63\u5728\u6e96\u5099 AI \u667a\u80fd\u9ad4\u2026",
                    "\u6e96\u5099\u7dca AI \u667a\u80fd\u9ad4\u2026",
                    "AI \u30a8\u30fc\u30b8\u30a7\u30f3\u30c8\u3092\u6e96\u5099\u4e2d\u2026",
                    "AI \uc5d0\uc774\uc804\ud2b8\ub97c \uc900\ube44\ud558\ub294 \uc911\u2026",
                    "\u0110ang chu\u1ea9n b\u1ecb t\u00e1c nh\u00e2n AI\u2026",
                    "Pr\u00e9paration de l\u2019agent IA\u2026",
                    "Preparando el agente de IA\u2026",
                    "KI-Agent wird vorbereitet\u2026",
                    "\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430 \u0418\u0418-\u0430\u0433\u0435\u043d\u0442\u0430\u2026",
                    "\u062c\u0627\u0631\u064d \u062a\u062c\u0647\u064a\u0632 \u0648\u0643\u064a\u0644 \u0627\u0644\u0630\u0643\u0627\u0621 \u0627\u0644\u0627\u0635\u0637\u0646\u0627\u0639\u064a\u2026"
                );
            // Resolved value 32. Unlike most status sentences here, the English entry has no
            // closing full stop. pick returns literals exactly, so punctuation differences between
            // arms appear unchanged on screen.
            case 32:
                return pick(
                    "AI Agent is ready",
                    "AI \u667a\u80fd\u4f53\u5df2\u51c6\u5907\u597d",
                    "AI \u667a\u80fd\u9ad4\u5df2\u6e96\u5099\u597d",
                    "AI \u667a\u80fd\u9ad4\u6e96\u5099\u597d\u5587",
                    "AI \u30a8\u30fc\u30b8\u30a7\u30f3\u30c8\u306e\u6e96\u5099\u304c\u3067\u304d\u307e\u3057\u305f",
                    "AI \uc5d0\uc774\uc804\ud2b8\uac00 \uc900\ube44\ub418\uc5c8\uc2b5\ub2c8\ub2e4",
                    "T\u00e1c nh\u00e2n AI \u0111\u00e3 s\u1eb5n s\u00e0ng",
                    "L\u2019agent IA est pr\u00eat",
                    "El agente de IA est\u00e1 listo",
                    "Der KI-Agent ist bereit",
                    "\u0418\u0418-\u0430\u0433\u0435\u043d\u0442 \u0433\u043e\u0442\u043e\u0432",
                    "\u0648\u0643\u064a\u0644 \u0627\u0644\u0630\u0643\u0627\u0621 \u0627\u0644\u0627\u0635\u0637\u0646\u0627\u0639\u064a \u062c\u0627\u0647\u0632"
                );
            // Resolved value 33. Unlike the first four entries, the fifth and sixth contain no
            // literal AI. Each slot is returned exactly as written; there is no fallback to the
            // English entry when a slot's wording is shorter.
            case 33:
                return pick(
                    "AI Agent is unavailable on this server.",
                    "\u6b64\u670d\u52a1\u5668\u6682\u672a\u542f\u7528 AI \u667a\u80fd\u4f53\u3002",
                    "\u6b64\u4f3a\u670d\u5668\u66ab\u672a\u555f\u7528 AI \u667a\u80fd\u9ad4\u3002",
                    "\u5462\u500b\u4f3a\u670d\u5668\u66ab\u672a\u555f\u7528 AI \u667a\u80fd\u9ad4\u3002",
                    "\u3053\u306e\u30b5\u30fc\u30d0\u30fc\u3067\u306f\u5229\u7528\u3067\u304d\u307e\u305b\u3093\u3002",
                    "\uc774 \uc11c\ubc84\uc5d0\uc11c\ub294 \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    "M\u00e1y ch\u1ee7 n\u00e0y ch\u01b0a h\u1ed7 tr\u1ee3 t\u00e1c nh\u00e2n AI.",
                    "L\u2019agent IA est indisponible.",
                    "El agente de IA no est\u00e1 disponible.",
                    "Der KI-Agent ist nicht verf\u00fcgbar.",
                    "\u0418\u0418-\u0430\u0433\u0435\u043d\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d.",
                    "\u0648\u0643\u064a\u0644 \u0627\u0644\u0630\u0643\u0627\u0621 \u0627\u0644\u0627\u0635\u0637\u0646\u0627\u0639\u064a \u063a\u064a\u0631 \u0645\u062a\u0627\u062d."
                );
            // Resolved value 34 returns a lowercase fragment with no number in it. getLabel takes
            // only the key, so the count of remaining turns is not inserted here and the caller
            // has to display it next to this text. The third and fourth entries match.
            case 34:
                return pick(
                    "turns left today",
                    "\u6b21\u5bf9\u8bdd\u5269\u4f59",
                    "\u6b21\u5c0d\u8a71\u5269\u9918",
                    "\u6b21\u5c0d\u8a71\u5269\u9918",
                    "\u672c\u65e5\u306e\u6b8b\u308a\u56de\u6570",
                    "\uc624\ub298 \ub0a8\uc740 \ub300\ud654",
                    "l\u01b0\u1ee3t c\u00f2n l\u1ea1i h\u00f4m nay",
                    "tours restants aujourd\u2019hui",
                    "turnos restantes hoy",
                    "Runden heute \u00fcbrig",
                    "\u043e\u0442\u0432\u0435\u0442\u043e\u0432 \u043e\u0441\u0442\u0430\u043b\u043e\u0441\u044c \u0441\u0435\u0433\u043e\u0434\u043d\u044f",
                    "\u062f\u0648\u0631\u0627\u062a \u0645\u062a\u0628\u0642\u064a\u0629 \u0627\u0644\u064a\u0648\u0645"
                );
            // Resolved value 35 returns one of the longest English sentences in the table, a list
            // of help topics. pick returns it whole; there is no length cap, so any view showing
            // it must handle wrapping for every entry, not only the English one.
            case 35:
                return pick(
                    "I can help with research, writing, design, language learning, and creative planning.",
                    "\u6211\u53ef\u4ee5\u5e2e\u52a9\u4f60\u505a\u7814\u7a76\u3001\u5199\u4f5c\u3001\u8bbe\u8ba1\u3001\u8bed\u8a00\u5b66\u4e60\u548c\u521b\u610f\u89c4\u5212\u3002",
                    "\u6211\u53ef\u4ee5\u5354\u52a9\u4f60\u505a\u7814\u7a76\u3001\u5beb\u4f5c\u3001\u8a2d\u8a08\u3001\u8a9e\u8a00\u5b78\u7fd2\u548c\u5275\u610f\u898f\u5283\u3002",
                    "\u6211\u53ef\u4ee5\u5e6b\u4f60\u505a\u7814\u7a76\u3001\u5beb\u4f5c\u3001\u8a2d\u8a08\u3001\u8a9e\u8a00\u5b78\u7fd2\u540c\u5275\u610f\u898f\u5283\u3002",
                    "\u8abf\u67fb\u3001\u6587\u7ae0\u4f5c\u6210\u3001\u30c7\u30b6\u30a4\u30f3\u3001\u8a9e\u5b66\u5b66\u7fd2\u3001\u30af\u30ea\u30a8\u30a4\u30c6\u30a3\u30d6\u306a\u4f01\u753b\u3092\u304a\u624b\u4f1d\u3044\u3067\u304d\u307e\u3059\u3002",
                    "\ub9ac\uc11c\uce58, \uae00\uc4f0\uae30, \ub514\uc790\uc778, \uc5b8\uc5b4 \ud559\uc2b5, \ucc3d\uc758\uc801\uc778 \uae30\ud68d\uc744 \ub3c4\uc640\ub4dc\ub9b4 \uc218 \uc788\uc5b4\uc694.",
                    "T\u00f4i c\u00f3 th\u1ec3 h\u1ed7 tr\u1ee3 nghi\u00ean c\u1ee9u, vi\u1ebft l\u00e1ch, thi\u1ebft k\u1ebf, h\u1ecdc ng\u00f4n ng\u1eef v\u00e0 l\u1eadp k\u1ebf ho\u1ea1ch s\u00e1ng t\u1ea1o.",
                    "Je peux vous aider pour la recherche, l\u2019\u00e9criture, le design, l\u2019apprentissage des langues et la planification cr\u00e9ative.",
                    "Puedo ayudarte con investigaci\u00f3n, escritura, dise\u00f1o, aprendizaje de idiomas y planificaci\u00f3n creativa.",
                    "Ich kann bei Recherche, Schreiben, Design, Sprachenlernen und kreativer Planung helfen.",
                    "\u042f \u043c\u043e\u0433\u0443 \u043f\u043e\u043c\u043e\u0447\u044c \u0441 \u0438\u0441\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u043d\u0438\u044f\u043c\u0438, \u0442\u0435\u043a\u0441\u0442\u0430\u043c\u0438, \u0434\u0438\u0437\u0430\u0439\u043d\u043e\u043c, \u0438\u0437\u0443\u0447\u0435\u043d\u0438\u0435\u043c \u044f\u0437\u044b\u043a\u043e\u0432 \u0438 \u0442\u0432\u043e\u0440\u0447\u0435\u0441\u043a\u0438\u043c \u043f\u043b\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435\u043c.",
                    "\u064a\u0645\u0643\u0646\u0646\u064a \u0645\u0633\u0627\u0639\u062f\u062a\u0643 \u0641\u064a \u0627\u0644\u0628\u062d\u062b \u0648\u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0648\u0627\u0644\u062a\u0635\u0645\u064a\u0645 \u0648\u062a\u0639\u0644\u0651\u0645 \u0627\u0644\u0644\u063a\u0627\u062a \u0648\u0627\u0644\u062a\u062e\u0637\u064a\u0637 \u0627\u0644\u0625\u0628\u062f\u0627\u0639\u064a."
                );
            // Resolved value 36 is prompt text that ends in the same trailing escape in every
            // entry. It is returned like any other label; nothing in this class clears or hides it
            // once the user starts typing.
            case 36:
                return pick(
                    "Message AI Agent\u2026",
                    "\u5411 AI \u667a\u80fd\u4f53\u53d1\u9001\u6d88\u606f\u2026",
                    "\u5411 AI \u667a\u80fd\u9ad4\u50b3\u9001\u8a0a\u606f\u2026",
                    "\u50b3\u8a0a\u606f\u7540 AI \u667a\u80fd\u9ad4\u2026",
                    "AI \u30a8\u30fc\u30b8\u30a7\u30f3\u30c8\u306b\u30e1\u30c3\u30bb\u30fc\u30b8\u2026",
                    "AI \uc5d0\uc774\uc804\ud2b8\uc5d0\uac8c \uba54\uc2dc\uc9c0\u2026",
                    "Nh\u1eafn cho t\u00e1c nh\u00e2n AI\u2026",
                    "Message \u00e0 l\u2019agent IA\u2026",
                    "Mensaje al agente de IA\u2026",
                    "Nachricht an den KI-Agenten\u2026",
                    "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0418\u0418-\u0430\u0433\u0435\u043d\u0442\u0443\u2026",
                    "\u0623\u0631\u0633\u0644 \u0631\u0633\u0627\u0644\u0629 \u0625\u0644\u0649 \u0627\u0644\u0648\u0643\u064a\u0644\u2026"
                );
            // Resolved value 37 labels the attachment action; 38 and 39 label the image and
            // document choices, and 40 the recording choice. Each is an independent arm, so adding
            // a new kind of attachment needs a new case number with its own twelve entries.
            case 37:
                return pick(
                    "Add attachment",
                    "\u6dfb\u52a0\u9644\u4ef6",
                    "\u52a0\u5165\u9644\u4ef6",
                    "\u52a0\u9644\u4ef6",
                    "\u6dfb\u4ed8\u3092\u8ffd\u52a0",
                    "\ucca8\ubd80 \ucd94\uac00",
                    "Th\u00eam t\u1ec7p \u0111\u00ednh k\u00e8m",
                    "Ajouter une pi\u00e8ce jointe",
                    "A\u00f1adir archivo",
                    "Anhang hinzuf\u00fcgen",
                    "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0435",
                    "\u0625\u0636\u0627\u0641\u0629 \u0645\u0631\u0641\u0642"
                );
            // Resolved value 38. The third and fourth entries differ in their escaped text, so
            // each slot is kept and edited separately. With localeIndex 0 the result is "Choose
            // image".
            case 38:
                return pick(
                    "Choose image",
                    "\u9009\u62e9\u56fe\u7247",
                    "\u9078\u64c7\u5716\u7247",
                    "\u63c0\u5716\u7247",
                    "\u753b\u50cf\u3092\u9078\u629e",
                    "\uc774\ubbf8\uc9c0 \uc120\ud0dd",
                    "Ch\u1ecdn \u1ea3nh",
                    "Choisir une image",
                    "Elegir imagen",
                    "Bild ausw\u00e4hlen",
                    "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435",
                    "\u0627\u062e\u062a\u064a\u0627\u0631 \u0635\u0648\u0631\u0629"
                );
            // Resolved value 39. Every entry contains the literal PDF. It stays the same across
            // locales only because it is written into each string rather than inserted, so
            // changing that format name means editing all twelve entries.
            case 39:
                return pick(
                    "Choose PDF or text file",
                    "\u9009\u62e9 PDF \u6216\u6587\u672c\u6587\u4ef6",
                    "\u9078\u64c7 PDF \u6216\u6587\u5b57\u6a94",
                    "\u63c0 PDF \u6216\u6587\u5b57\u6a94",
                    "PDF\u307e\u305f\u306f\u30c6\u30ad\u30b9\u30c8\u3092\u9078\u629e",
                    "PDF \ub610\ub294 \ud14d\uc2a4\ud2b8 \uc120\ud0dd",
                    "Ch\u1ecdn PDF ho\u1eb7c t\u1ec7p v\u0103n b\u1ea3n",
                    "Choisir un PDF ou un texte",
                    "Elegir PDF o texto",
                    "PDF oder Text ausw\u00e4hlen",
                    "\u0412\u044b\u0431\u0440\u0430\u0442\u044c PDF \u0438\u043b\u0438 \u0442\u0435\u043a\u0441\u0442",
                    "\u0627\u062e\u062a\u064a\u0627\u0631 PDF \u0623\u0648 \u0645\u0644\u0641 \u0646\u0635\u064a"
                );
            // Resolved value 40 starts a recording and 41 stops it. The two labels are separate
            // arms, so a control that toggles between them must request each by its own value;
            // this class keeps no recording state.
            case 40:
                return pick(
                    "Record audio",
                    "\u5f55\u5236\u97f3\u9891",
                    "\u9304\u88fd\u97f3\u8a0a",
                    "\u9304\u97f3",
                    "\u97f3\u58f0\u3092\u9332\u97f3",
                    "\uc74c\uc131 \ub179\uc74c",
                    "Ghi \u00e2m",
                    "Enregistrer un audio",
                    "Grabar audio",
                    "Audio aufnehmen",
                    "\u0417\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u0430\u0443\u0434\u0438\u043e",
                    "\u062a\u0633\u062c\u064a\u0644 \u0635\u0648\u062a"
                );
            // Resolved value 41, the stop counterpart of 40. The third and fourth entries are
            // identical. A localeIndex of 6 returns the seventh entry, as for every twelve-entry
            // list here.
            case 41:
                return pick(
                    "Stop recording",
                    "\u505c\u6b62\u5f55\u97f3",
                    "\u505c\u6b62\u9304\u97f3",
                    "\u505c\u6b62\u9304\u97f3",
                    "\u9332\u97f3\u3092\u505c\u6b62",
                    "\ub179\uc74c \uc911\uc9c0",
                    "D\u1eebng ghi \u00e2m",
                    "Arr\u00eater l\u2019enregistrement",
                    "Detener grabaci\u00f3n",
                    "Aufnahme stoppen",
                    "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c",
                    "\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u062a\u0633\u062c\u064a\u0644"
                );
            // Resolved value 42 is a fixed notice about how audio is handled on the server.
            // getLabel only returns this sentence; nothing here does the processing it describes,
            // so the wording has to be kept in step with the code that does.
            case 42:
                return pick(
                    "Audio attachments are processed securely on the server.",
                    "\u97f3\u9891\u9644\u4ef6\u4f1a\u5728\u670d\u52a1\u5668\u4e0a\u5b89\u5168\u5904\u7406\u3002",
                    "\u97f3\u8a0a\u9644\u4ef6\u6703\u5728\u4f3a\u670d\u5668\u4e0a\u5b89\u5168\u8655\u7406\u3002",
                    "\u97f3\u8a0a\u9644\u4ef6\u6703\u55ba\u4f3a\u670d\u5668\u5b89\u5168\u8655\u7406\u3002",
                    "\u97f3\u58f0\u6dfb\u4ed8\u306f\u30b5\u30fc\u30d0\u30fc\u4e0a\u3067\u5b89\u5168\u306b\u51e6\u7406\u3055\u308c\u307e\u3059\u3002",
                    "\uc624\ub514\uc624 \ucca8\ubd80\ub294 \uc11c\ubc84\uc5d0\uc11c \uc548\uc804\ud558\uac8c \ucc98\ub9ac\ub429\ub2c8\ub2e4.",
                    "T\u1ec7p \u00e2m thanh \u0111\u01b0\u1ee3c x\u1eed l\u00fd an to\u00e0n tr\u00ean m\u00e1y ch\u1ee7.",
                    "Les fichiers audio sont trait\u00e9s de fa\u00e7on s\u00e9curis\u00e9e sur le serveur.",
                    "Los audios se procesan de forma segura en el servidor.",
                    "Audioanh\u00e4nge werden sicher auf dem Server verarbeitet.",
                    "\u0410\u0443\u0434\u0438\u043e\u0432\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e \u043e\u0431\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u044e\u0442\u0441\u044f \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435.",
                    "\u062a\u064f\u0639\u0627\u0644\u062c \u0627\u0644\u0645\u0631\u0641\u0642\u0627\u062a \u0627\u0644\u0635\u0648\u062a\u064a\u0629 \u0628\u0623\u0645\u0627\u0646 \u0639\u0644\u0649 \u0627\u0644\u062e\u0627\u062f\u0645."
                );
            // Resolved value 43. Every entry holds the same escape between two phrases, so each
            // result is one string carrying two status parts; a caller that needs them apart must
            // split on that escape. The third and fourth entries are identical. Values 46, 47 and
            // 51 use the same escape in every entry too, while 69 uses it in all but the fifth.
            case 43:
                return pick(
                    "Recording saved \u00b7 Transcribing\u2026",
                    "\u5f55\u97f3\u5df2\u4fdd\u5b58 \u00b7 \u6b63\u5728\u8f6c\u5199\u2026",
                    "\u9304\u97f3\u5df2\u5132\u5b58 \u00b7 \u6b63\u5728\u8f49\u5beb\u2026",
                    "\u9304\u97f3\u5df2\u5132\u5b58 \u00b7 \u6b63\u5728\u8f49\u5beb\u2026",
                    "\u9332\u97f3\u3092\u4fdd\u5b58\u6e08\u307f \u00b7 \u6587\u5b57\u8d77\u3053\u3057\u4e2d\u2026",
                    "\ub179\uc74c \uc800\uc7a5\ub428 \u00b7 \ubc1b\uc544\uc4f0\ub294 \uc911\u2026",
                    "\u0110\u00e3 l\u01b0u b\u1ea3n ghi \u00b7 \u0110ang ch\u00e9p l\u1eddi\u2026",
                    "Enregistrement sauvegard\u00e9 \u00b7 Transcription\u2026",
                    "Grabaci\u00f3n guardada \u00b7 Transcribiendo\u2026",
                    "Aufnahme gespeichert \u00b7 Transkription\u2026",
                    "\u0417\u0430\u043f\u0438\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430 \u00b7 \u0420\u0430\u0441\u0448\u0438\u0444\u0440\u043e\u0432\u043a\u0430\u2026",
                    "\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u00b7 \u062c\u0627\u0631\u064d \u0627\u0644\u062a\u0641\u0631\u064a\u063a\u2026"
                );
            // Resolved value 44, a short label for a kind of message. The third and fourth entries
            // match. With the default constructor, where localeIndex is 0, the result is "Voice
            // message".
            case 44:
                return pick(
                    "Voice message",
                    "\u8bed\u97f3\u6d88\u606f",
                    "\u8a9e\u97f3\u8a0a\u606f",
                    "\u8a9e\u97f3\u8a0a\u606f",
                    "\u97f3\u58f0\u30e1\u30c3\u30bb\u30fc\u30b8",
                    "\uc74c\uc131 \uba54\uc2dc\uc9c0",
                    "Tin nh\u1eafn tho\u1ea1i",
                    "Message vocal",
                    "Mensaje de voz",
                    "Sprachnachricht",
                    "\u0413\u043e\u043b\u043e\u0441\u043e\u0432\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435",
                    "\u0631\u0633\u0627\u0644\u0629 \u0635\u0648\u062a\u064a\u0629"
                );
            // Resolved value 45 labels transcribed text. The third and fourth entries are the
            // same. Each slot is returned as written, with no change of capitalisation based on
            // where the label appears.
            case 45:
                return pick(
                    "Transcript",
                    "\u8f6c\u5199\u6587\u672c",
                    "\u8f49\u5beb\u6587\u5b57",
                    "\u8f49\u5beb\u6587\u5b57",
                    "\u6587\u5b57\u8d77\u3053\u3057",
                    "\uc74c\uc131 \uae30\ub85d",
                    "B\u1ea3n ch\u00e9p l\u1eddi",
                    "Transcription",
                    "Transcripci\u00f3n",
                    "Transkript",
                    "\u0420\u0430\u0441\u0448\u0438\u0444\u0440\u043e\u0432\u043a\u0430",
                    "\u0627\u0644\u0646\u0635 \u0627\u0644\u0645\u0641\u0631\u0651\u063a"
                );
            // Resolved value 46. Every entry contains the same separator escape between two parts,
            // as in 43 and 47. The third and fourth entries are identical.
            case 46:
                return pick(
                    "Saved \u00b7 Waiting to send",
                    "\u5df2\u4fdd\u5b58 \u00b7 \u7b49\u5f85\u53d1\u9001",
                    "\u5df2\u5132\u5b58 \u00b7 \u7b49\u5f85\u50b3\u9001",
                    "\u5df2\u5132\u5b58 \u00b7 \u7b49\u5f85\u50b3\u9001",
                    "\u4fdd\u5b58\u6e08\u307f \u00b7 \u9001\u4fe1\u5f85\u3061",
                    "\uc800\uc7a5\ub428 \u00b7 \uc804\uc1a1 \ub300\uae30 \uc911",
                    "\u0110\u00e3 l\u01b0u \u00b7 Ch\u1edd g\u1eedi",
                    "Enregistr\u00e9 \u00b7 En attente d\u2019envoi",
                    "Guardado \u00b7 Esperando para enviar",
                    "Gespeichert \u00b7 Warten auf Versand",
                    "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e \u00b7 \u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438",
                    "\u0645\u062d\u0641\u0648\u0638\u0629 \u00b7 \u0641\u064a \u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0625\u0631\u0633\u0627\u0644"
                );
            // Resolved value 47, a two-part status joined by the same separator escape in every
            // entry. Each entry also ends with the same trailing escape as the progress labels.
            // The third and fourth entries differ.
            case 47:
                return pick(
                    "Message accepted \u00b7 Preparing your reply\u2026",
                    "\u6d88\u606f\u5df2\u63a5\u6536 \u00b7 \u6b63\u5728\u51c6\u5907\u56de\u590d\u2026",
                    "\u8a0a\u606f\u5df2\u63a5\u6536 \u00b7 \u6b63\u5728\u6e96\u5099\u56de\u8986\u2026",
                    "\u8a0a\u606f\u5df2\u6536\u5230 \u00b7 \u6e96\u5099\u7dca\u56de\u8986\u2026",
                    "\u53d7\u4fe1\u6e08\u307f \u00b7 \u8fd4\u4fe1\u3092\u6e96\u5099\u4e2d\u2026",
                    "\uba54\uc2dc\uc9c0 \uc811\uc218\ub428 \u00b7 \ub2f5\ubcc0 \uc900\ube44 \uc911\u2026",
                    "\u0110\u00e3 nh\u1eadn tin \u00b7 \u0110ang chu\u1ea9n b\u1ecb tr\u1ea3 l\u1eddi\u2026",
                    "Message re\u00e7u \u00b7 R\u00e9ponse en pr\u00e9paration\u2026",
                    "Mensaje recibido \u00b7 Preparando la respuesta\u2026",
                    "Nachricht angenommen \u00b7 Antwort wird vorbereitet\u2026",
                    "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u0440\u0438\u043d\u044f\u0442\u043e \u00b7 \u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430 \u043e\u0442\u0432\u0435\u0442\u0430\u2026",
                    "\u062a\u0645 \u0627\u0633\u062a\u0644\u0627\u0645 \u0627\u0644\u0631\u0633\u0627\u0644\u0629 \u00b7 \u062c\u0627\u0631\u064d \u0625\u0639\u062f\u0627\u062f \u0627\u0644\u0631\u062f\u2026"
                );
            // Resolved value 48 labels cancelling a waiting message, and 49 is the text shown
            // while cancelling. Neither arm checks whether any message is actually waiting; the
            // caller decides when the label applies.
            case 48:
                return pick(
                    "Cancel queued message",
                    "\u53d6\u6d88\u6392\u961f\u6d88\u606f",
                    "\u53d6\u6d88\u4f47\u5217\u4e2d\u7684\u8a0a\u606f",
                    "\u53d6\u6d88\u7b49\u5019\u4e2d\u5605\u8a0a\u606f",
                    "\u9001\u4fe1\u5f85\u3061\u30e1\u30c3\u30bb\u30fc\u30b8\u3092\u53d6\u308a\u6d88\u3059",
                    "\ub300\uae30 \uc911\uc778 \uba54\uc2dc\uc9c0 \ucde8\uc18c",
                    "H\u1ee7y tin nh\u1eafn \u0111ang ch\u1edd",
                    "Annuler le message en attente",
                    "Cancelar mensaje en espera",
                    "Wartende Nachricht abbrechen",
                    "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0432 \u043e\u0447\u0435\u0440\u0435\u0434\u0438",
                    "\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0631\u0633\u0627\u0644\u0629 \u0627\u0644\u0645\u0646\u062a\u0638\u0631\u0629"
                );
            // Resolved value 49. Every entry ends with the same trailing escape, and the third and
            // fourth entries differ, so they are edited separately.
            case 49:
                return pick(
                    "Cancelling message\u2026",
                    "\u6b63\u5728\u53d6\u6d88\u6d88\u606f\u2026",
                    "\u6b63\u5728\u53d6\u6d88\u8a0a\u606f\u2026",
                    "\u53d6\u6d88\u7dca\u8a0a\u606f\u2026",
                    "\u30e1\u30c3\u30bb\u30fc\u30b8\u3092\u53d6\u308a\u6d88\u3057\u4e2d\u2026",
                    "\uba54\uc2dc\uc9c0 \ucde8\uc18c \uc911\u2026",
                    "\u0110ang h\u1ee7y tin nh\u1eafn\u2026",
                    "Annulation du message\u2026",
                    "Cancelando mensaje\u2026",
                    "Nachricht wird abgebrochen\u2026",
                    "\u041e\u0442\u043c\u0435\u043d\u0430 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f\u2026",
                    "\u062c\u0627\u0631\u064d \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0631\u0633\u0627\u0644\u0629\u2026"
                );
            // Resolved value 50 returns two sentences in one string. The English entry says the
            // recording is kept, but nothing in this class keeps it, so that statement depends on
            // the caller's handling and the text must change if that handling does.
            case 50:
                return pick(
                    "Could not save this message. Your recording is still here.",
                    "\u65e0\u6cd5\u4fdd\u5b58\u6d88\u606f\uff0c\u5f55\u97f3\u4ecd\u4fdd\u7559\u5728\u6b64\u3002",
                    "\u7121\u6cd5\u5132\u5b58\u8a0a\u606f\uff0c\u9304\u97f3\u4ecd\u4fdd\u7559\u5728\u6b64\u3002",
                    "\u672a\u80fd\u5132\u5b58\u8a0a\u606f\uff0c\u9304\u97f3\u4ef2\u55ba\u5ea6\u3002",
                    "\u4fdd\u5b58\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u9332\u97f3\u306f\u3053\u3053\u306b\u6b8b\u3063\u3066\u3044\u307e\u3059\u3002",
                    "\uba54\uc2dc\uc9c0\ub97c \uc800\uc7a5\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \ub179\uc74c\uc740 \uc5ec\uae30\uc5d0 \ub0a8\uc544 \uc788\uc2b5\ub2c8\ub2e4.",
                    "Ch\u01b0a l\u01b0u \u0111\u01b0\u1ee3c tin nh\u1eafn. B\u1ea3n ghi v\u1eabn c\u00f2n \u1edf \u0111\u00e2y.",
                    "Impossible d\u2019enregistrer le message. Votre enregistrement est toujours ici.",
                    "No se pudo guardar el mensaje. La grabaci\u00f3n sigue aqu\u00ed.",
                    "Nachricht konnte nicht gespeichert werden. Die Aufnahme ist noch hier.",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435. \u0417\u0430\u043f\u0438\u0441\u044c \u043e\u0441\u0442\u0430\u043b\u0430\u0441\u044c \u0437\u0434\u0435\u0441\u044c.",
                    "\u062a\u0639\u0630\u0651\u0631 \u062d\u0641\u0638 \u0627\u0644\u0631\u0633\u0627\u0644\u0629. \u0644\u0627 \u064a\u0632\u0627\u0644 \u062a\u0633\u062c\u064a\u0644\u0643 \u0647\u0646\u0627."
                );
            // Resolved value 51, another two-part status with the shared separator escape in every
            // entry. It reports a success and a failure in one string, so a caller can show only
            // the failure part just by splitting on that escape. The third and fourth entries are
            // identical.
            case 51:
                return pick(
                    "Recording saved \u00b7 Transcription failed",
                    "\u5f55\u97f3\u5df2\u4fdd\u5b58 \u00b7 \u8f6c\u5199\u5931\u8d25",
                    "\u9304\u97f3\u5df2\u5132\u5b58 \u00b7 \u8f49\u5beb\u5931\u6557",
                    "\u9304\u97f3\u5df2\u5132\u5b58 \u00b7 \u8f49\u5beb\u5931\u6557",
                    "\u9332\u97f3\u3092\u4fdd\u5b58\u6e08\u307f \u00b7 \u6587\u5b57\u8d77\u3053\u3057\u306b\u5931\u6557",
                    "\ub179\uc74c \uc800\uc7a5\ub428 \u00b7 \ubc1b\uc544\uc4f0\uae30 \uc2e4\ud328",
                    "\u0110\u00e3 l\u01b0u b\u1ea3n ghi \u00b7 Ch\u00e9p l\u1eddi th\u1ea5t b\u1ea1i",
                    "Enregistrement sauvegard\u00e9 \u00b7 \u00c9chec de transcription",
                    "Grabaci\u00f3n guardada \u00b7 Error de transcripci\u00f3n",
                    "Aufnahme gespeichert \u00b7 Transkription fehlgeschlagen",
                    "\u0417\u0430\u043f\u0438\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430 \u00b7 \u041e\u0448\u0438\u0431\u043a\u0430 \u0440\u0430\u0441\u0448\u0438\u0444\u0440\u043e\u0432\u043a\u0438",
                    "\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u00b7 \u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062a\u0641\u0631\u064a\u063a \u0627\u0644\u0646\u0635\u064a"
                );
            // Resolved value 52, a failure sentence that also asks the user to retry. The retry
            // button text itself is the separate arm for 53, so the two are requested one by one.
            case 52:
                return pick(
                    "Saved files could not refresh. Please try again.",
                    "\u65e0\u6cd5\u5237\u65b0\u5df2\u4fdd\u5b58\u7684\u6587\u4ef6\uff0c\u8bf7\u91cd\u8bd5\u3002",
                    "\u7121\u6cd5\u91cd\u65b0\u6574\u7406\u5df2\u5132\u5b58\u7684\u6a94\u6848\uff0c\u8acb\u518d\u8a66\u3002",
                    "\u672a\u80fd\u66f4\u65b0\u5df2\u5132\u5b58\u5605\u6a94\u6848\uff0c\u8acb\u518d\u8a66\u3002",
                    "\u4fdd\u5b58\u6e08\u307f\u30d5\u30a1\u30a4\u30eb\u3092\u66f4\u65b0\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u518d\u8a66\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                    "\uc800\uc7a5\ub41c \ud30c\uc77c\uc744 \uc0c8\ub85c \uace0\uce60 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.",
                    "Kh\u00f4ng th\u1ec3 l\u00e0m m\u1edbi t\u1ec7p \u0111\u00e3 l\u01b0u. Vui l\u00f2ng th\u1eed l\u1ea1i.",
                    "Impossible d\u2019actualiser les fichiers enregistr\u00e9s. R\u00e9essayez.",
                    "No se pudieron actualizar los archivos guardados. Int\u00e9ntalo de nuevo.",
                    "Gespeicherte Dateien konnten nicht aktualisiert werden. Bitte erneut versuchen.",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0444\u0430\u0439\u043b\u044b. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.",
                    "\u062a\u0639\u0630\u0651\u0631 \u062a\u062d\u062f\u064a\u062b \u0627\u0644\u0645\u0644\u0641\u0627\u062a \u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0629. \u064a\u0631\u062c\u0649 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u0645\u062c\u062f\u062f\u064b\u0627."
                );
            // Resolved value 53, a generic retry label. The third and fourth entries differ.
            // Because its wording names no subject, it can sit next to any of the failure texts,
            // unlike 29, whose wording names history.
            case 53:
                return pick(
                    "Try again",
                    "\u91cd\u8bd5",
                    "\u91cd\u8a66",
                    "\u518d\u8a66",
                    "\u518d\u8a66\u884c",
                    "\ub2e4\uc2dc \uc2dc\ub3c4",
                    "Th\u1eed l\u1ea1i",
                    "R\u00e9essayer",
                    "Reintentar",
                    "Erneut versuchen",
                    "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c",
                    "\u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627"
                );
            // Resolved value 54. The second, third and fourth entries are the same escaped text.
            // All three slots stay so that localeIndex 4 and later still line up with their own
            // translations.
            case 54:
                return pick(
                    "Remove attachment",
                    "\u79fb\u9664\u9644\u4ef6",
                    "\u79fb\u9664\u9644\u4ef6",
                    "\u79fb\u9664\u9644\u4ef6",
                    "\u6dfb\u4ed8\u3092\u524a\u9664",
                    "\ucca8\ubd80 \uc0ad\uc81c",
                    "X\u00f3a t\u1ec7p \u0111\u00ednh k\u00e8m",
                    "Retirer la pi\u00e8ce jointe",
                    "Quitar archivo",
                    "Anhang entfernen",
                    "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0435",
                    "\u0625\u0632\u0627\u0644\u0629 \u0627\u0644\u0645\u0631\u0641\u0642"
                );
            // Resolved value 55, the removal-in-progress text. The second and third entries are
            // identical and the fourth differs. Every entry ends with the same trailing escape.
            case 55:
                return pick(
                    "Removing attachment\u2026",
                    "\u6b63\u5728\u79fb\u9664\u9644\u4ef6\u2026",
                    "\u6b63\u5728\u79fb\u9664\u9644\u4ef6\u2026",
                    "\u79fb\u9664\u7dca\u9644\u4ef6\u2026",
                    "\u6dfb\u4ed8\u3092\u524a\u9664\u4e2d\u2026",
                    "\ucca8\ubd80 \uc0ad\uc81c \uc911\u2026",
                    "\u0110ang x\u00f3a t\u1ec7p \u0111\u00ednh k\u00e8m\u2026",
                    "Suppression de la pi\u00e8ce jointe\u2026",
                    "Quitando archivo\u2026",
                    "Anhang wird entfernt\u2026",
                    "\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u044f\u2026",
                    "\u062c\u0627\u0631\u064d \u0625\u0632\u0627\u0644\u0629 \u0627\u0644\u0645\u0631\u0641\u0642\u2026"
                );
            // Resolved value 56, the failure step after 54 and 55. Among 54 to 56 there is no
            // matching success arm for removing an attachment, so a caller wanting success text
            // must use another value or show none.
            case 56:
                return pick(
                    "Attachment could not be removed. Please retry.",
                    "\u65e0\u6cd5\u79fb\u9664\u9644\u4ef6\uff0c\u8bf7\u91cd\u8bd5\u3002",
                    "\u7121\u6cd5\u79fb\u9664\u9644\u4ef6\uff0c\u8acb\u91cd\u8a66\u3002",
                    "\u79fb\u9664\u5514\u5230\u9644\u4ef6\uff0c\u8acb\u518d\u8a66\u3002",
                    "\u6dfb\u4ed8\u3092\u524a\u9664\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002",
                    "\ucca8\ubd80\ub97c \uc0ad\uc81c\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc138\uc694.",
                    "Kh\u00f4ng th\u1ec3 x\u00f3a t\u1ec7p \u0111\u00ednh k\u00e8m. H\u00e3y th\u1eed l\u1ea1i.",
                    "Impossible de retirer la pi\u00e8ce jointe. R\u00e9essayez.",
                    "No se pudo quitar el archivo. Int\u00e9ntalo de nuevo.",
                    "Der Anhang konnte nicht entfernt werden. Bitte erneut versuchen.",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0435. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.",
                    "\u062a\u0639\u0630\u0631\u062a \u0625\u0632\u0627\u0644\u0629 \u0627\u0644\u0645\u0631\u0641\u0642. \u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627."
                );
            // Resolved value 57 warns before closing that attachments are still recoverable. This
            // class tracks no attachments, so the caller must only show it when that is true for
            // its own state.
            case 57:
                return pick(
                    "Some attachments remain recoverable. Retry before closing.",
                    "\u90e8\u5206\u9644\u4ef6\u4ecd\u53ef\u6062\u590d\uff0c\u8bf7\u5728\u5173\u95ed\u524d\u91cd\u8bd5\u3002",
                    "\u90e8\u5206\u9644\u4ef6\u4ecd\u53ef\u5fa9\u539f\uff0c\u8acb\u5728\u95dc\u9589\u524d\u91cd\u8a66\u3002",
                    "\u90e8\u5206\u9644\u4ef6\u4ecd\u53ef\u5fa9\u539f\uff0c\u95dc\u9589\u524d\u8acb\u518d\u8a66\u3002",
                    "\u4e00\u90e8\u306e\u6dfb\u4ed8\u306f\u5fa9\u5143\u53ef\u80fd\u3067\u3059\u3002\u9589\u3058\u308b\u524d\u306b\u518d\u8a66\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                    "\uc77c\ubd80 \ucca8\ubd80\ub294 \ubcf5\uad6c\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4. \ub2eb\uae30 \uc804\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc138\uc694.",
                    "M\u1ed9t s\u1ed1 t\u1ec7p v\u1eabn c\u00f3 th\u1ec3 kh\u00f4i ph\u1ee5c. H\u00e3y th\u1eed l\u1ea1i tr\u01b0\u1edbc khi \u0111\u00f3ng.",
                    "Certaines pi\u00e8ces jointes restent r\u00e9cup\u00e9rables. R\u00e9essayez avant de fermer.",
                    "Algunos archivos siguen recuperables. Reint\u00e9ntalo antes de cerrar.",
                    "Einige Anh\u00e4nge bleiben wiederherstellbar. Vor dem Schlie\u00dfen erneut versuchen.",
                    "\u041d\u0435\u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0435\u0449\u0451 \u043c\u043e\u0436\u043d\u043e \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443 \u043f\u0435\u0440\u0435\u0434 \u0437\u0430\u043a\u0440\u044b\u0442\u0438\u0435\u043c.",
                    "\u0644\u0627 \u062a\u0632\u0627\u0644 \u0628\u0639\u0636 \u0627\u0644\u0645\u0631\u0641\u0642\u0627\u062a \u0642\u0627\u0628\u0644\u0629 \u0644\u0644\u0627\u0633\u062a\u0639\u0627\u062f\u0629. \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u0642\u0628\u0644 \u0627\u0644\u0625\u063a\u0644\u0627\u0642."
                );
            // Resolved value 58 labels removing a private file; 59 is the confirmation question,
            // 60 the success text and 61 the failure text. Nothing here links the four or enforces
            // their order; a caller steps through them itself.
            case 58:
                return pick(
                    "Remove private file",
                    "\u79fb\u9664\u79c1\u4eba\u6587\u4ef6",
                    "\u79fb\u9664\u79c1\u4eba\u6a94\u6848",
                    "\u79fb\u9664\u79c1\u4eba\u6a94\u6848",
                    "\u975e\u516c\u958b\u30d5\u30a1\u30a4\u30eb\u3092\u524a\u9664",
                    "\ube44\uacf5\uac1c \ud30c\uc77c \uc0ad\uc81c",
                    "X\u00f3a t\u1ec7p ri\u00eang t\u01b0",
                    "Supprimer le fichier priv\u00e9",
                    "Eliminar archivo privado",
                    "Private Datei entfernen",
                    "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043f\u0440\u0438\u0432\u0430\u0442\u043d\u044b\u0439 \u0444\u0430\u0439\u043b",
                    "\u0625\u0632\u0627\u0644\u0629 \u0627\u0644\u0645\u0644\u0641 \u0627\u0644\u062e\u0627\u0635"
                );
            // Resolved value 59, a confirmation question. The returned string carries no button
            // texts, which come from other arms, so this value alone does not make a complete
            // dialog. The third and fourth entries differ.
            case 59:
                return pick(
                    "Remove the stored file? Message details will remain.",
                    "\u79fb\u9664\u5df2\u5b58\u6587\u4ef6\u5417\uff1f\u6d88\u606f\u8be6\u60c5\u4f1a\u4fdd\u7559\u3002",
                    "\u79fb\u9664\u5df2\u5132\u5b58\u6a94\u6848\u55ce\uff1f\u8a0a\u606f\u8cc7\u6599\u6703\u4fdd\u7559\u3002",
                    "\u79fb\u9664\u5df2\u5132\u5b58\u6a94\u6848\uff1f\u8a0a\u606f\u8cc7\u6599\u6703\u4fdd\u7559\u3002",
                    "\u4fdd\u5b58\u6e08\u307f\u30d5\u30a1\u30a4\u30eb\u3092\u524a\u9664\u3057\u307e\u3059\u304b\uff1f\u30e1\u30c3\u30bb\u30fc\u30b8\u60c5\u5831\u306f\u6b8b\u308a\u307e\u3059\u3002",
                    "\uc800\uc7a5\ub41c \ud30c\uc77c\uc744 \uc0ad\uc81c\ud560\uae4c\uc694? \uba54\uc2dc\uc9c0 \uc815\ubcf4\ub294 \uc720\uc9c0\ub429\ub2c8\ub2e4.",
                    "X\u00f3a t\u1ec7p \u0111\u00e3 l\u01b0u? Chi ti\u1ebft tin nh\u1eafn v\u1eabn \u0111\u01b0\u1ee3c gi\u1eef.",
                    "Supprimer le fichier stock\u00e9 ? Les d\u00e9tails du message resteront.",
                    "\u00bfEliminar el archivo guardado? Los detalles del mensaje permanecer\u00e1n.",
                    "Gespeicherte Datei entfernen? Nachrichtendetails bleiben erhalten.",
                    "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0439 \u0444\u0430\u0439\u043b? \u0421\u0432\u0435\u0434\u0435\u043d\u0438\u044f \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u043e\u0441\u0442\u0430\u043d\u0443\u0442\u0441\u044f.",
                    "\u0647\u0644 \u062a\u0631\u064a\u062f \u0625\u0632\u0627\u0644\u0629 \u0627\u0644\u0645\u0644\u0641 \u0627\u0644\u0645\u062e\u0632\u0646\u061f \u0633\u062a\u0628\u0642\u0649 \u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0631\u0633\u0627\u0644\u0629."
                );
            // Resolved value 60, success text. Unlike 61, its English entry has no closing
            // punctuation, and pick returns each literal exactly. The third and fourth entries are
            // identical.
            case 60:
                return pick(
                    "Private file removed",
                    "\u79c1\u4eba\u6587\u4ef6\u5df2\u79fb\u9664",
                    "\u79c1\u4eba\u6a94\u6848\u5df2\u79fb\u9664",
                    "\u79c1\u4eba\u6a94\u6848\u5df2\u79fb\u9664",
                    "\u975e\u516c\u958b\u30d5\u30a1\u30a4\u30eb\u3092\u524a\u9664\u3057\u307e\u3057\u305f",
                    "\ube44\uacf5\uac1c \ud30c\uc77c \uc0ad\uc81c\ub428",
                    "\u0110\u00e3 x\u00f3a t\u1ec7p ri\u00eang t\u01b0",
                    "Fichier priv\u00e9 supprim\u00e9",
                    "Archivo privado eliminado",
                    "Private Datei entfernt",
                    "\u041f\u0440\u0438\u0432\u0430\u0442\u043d\u044b\u0439 \u0444\u0430\u0439\u043b \u0443\u0434\u0430\u043b\u0451\u043d",
                    "\u062a\u0645\u062a \u0625\u0632\u0627\u0644\u0629 \u0627\u0644\u0645\u0644\u0641 \u0627\u0644\u062e\u0627\u0635"
                );
            // Resolved value 61, the failure text for removing a private file. It is separate from
            // 56 for attachments even though the English wording is alike, so the right one
            // depends on which kind of file the caller removed.
            case 61:
                return pick(
                    "Private file could not be removed. Please retry.",
                    "\u65e0\u6cd5\u79fb\u9664\u79c1\u4eba\u6587\u4ef6\uff0c\u8bf7\u91cd\u8bd5\u3002",
                    "\u7121\u6cd5\u79fb\u9664\u79c1\u4eba\u6a94\u6848\uff0c\u8acb\u91cd\u8a66\u3002",
                    "\u79fb\u9664\u5514\u5230\u79c1\u4eba\u6a94\u6848\uff0c\u8acb\u518d\u8a66\u3002",
                    "\u975e\u516c\u958b\u30d5\u30a1\u30a4\u30eb\u3092\u524a\u9664\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u518d\u8a66\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                    "\ube44\uacf5\uac1c \ud30c\uc77c\uc744 \uc0ad\uc81c\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc138\uc694.",
                    "Kh\u00f4ng th\u1ec3 x\u00f3a t\u1ec7p ri\u00eang t\u01b0. H\u00e3y th\u1eed l\u1ea1i.",
                    "Impossible de supprimer le fichier priv\u00e9. R\u00e9essayez.",
                    "No se pudo eliminar el archivo privado. Int\u00e9ntalo de nuevo.",
                    "Private Datei konnte nicht entfernt werden. Bitte erneut versuchen.",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u043f\u0440\u0438\u0432\u0430\u0442\u043d\u044b\u0439 \u0444\u0430\u0439\u043b. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.",
                    "\u062a\u0639\u0630\u0631\u062a \u0625\u0632\u0627\u0644\u0629 \u0627\u0644\u0645\u0644\u0641 \u0627\u0644\u062e\u0627\u0635. \u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627."
                );
            // Resolved value 62 labels discarding attachments, and 63 asks for confirmation. The
            // third and fourth entries are identical here, while in 63 they differ.
            case 62:
                return pick(
                    "Discard attachments",
                    "\u4e22\u5f03\u9644\u4ef6",
                    "\u6368\u68c4\u9644\u4ef6",
                    "\u6368\u68c4\u9644\u4ef6",
                    "\u6dfb\u4ed8\u3092\u7834\u68c4",
                    "\ucca8\ubd80 \ubc84\ub9ac\uae30",
                    "B\u1ecf t\u1ec7p \u0111\u00ednh k\u00e8m",
                    "Supprimer les pi\u00e8ces jointes",
                    "Descartar archivos",
                    "Anh\u00e4nge verwerfen",
                    "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u044f",
                    "\u062a\u062c\u0627\u0647\u0644 \u0627\u0644\u0645\u0631\u0641\u0642\u0627\u062a"
                );
            // Resolved value 63, a confirmation question before closing. The wording refers to
            // pending attachments in the plural, but getLabel receives no count, so the same text
            // is returned for one attachment or for several.
            case 63:
                return pick(
                    "Discard these pending attachments before closing?",
                    "\u5173\u95ed\u524d\u4e22\u5f03\u8fd9\u4e9b\u5f85\u53d1\u9001\u9644\u4ef6\u5417\uff1f",
                    "\u95dc\u9589\u524d\u6368\u68c4\u9019\u4e9b\u5f85\u50b3\u9001\u9644\u4ef6\u55ce\uff1f",
                    "\u95dc\u9589\u524d\u6368\u68c4\u5462\u5572\u5f85\u50b3\u9001\u9644\u4ef6\uff1f",
                    "\u9589\u3058\u308b\u524d\u306b\u9001\u4fe1\u5f85\u3061\u306e\u6dfb\u4ed8\u3092\u7834\u68c4\u3057\u307e\u3059\u304b\uff1f",
                    "\ub2eb\uae30 \uc804\uc5d0 \ub300\uae30 \uc911\uc778 \ucca8\ubd80\ub97c \ubc84\ub9b4\uae4c\uc694?",
                    "B\u1ecf c\u00e1c t\u1ec7p \u0111ang ch\u1edd tr\u01b0\u1edbc khi \u0111\u00f3ng?",
                    "Supprimer les pi\u00e8ces jointes en attente avant de fermer ?",
                    "\u00bfDescartar los archivos pendientes antes de cerrar?",
                    "Ausstehende Anh\u00e4nge vor dem Schlie\u00dfen verwerfen?",
                    "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u043e\u0436\u0438\u0434\u0430\u044e\u0449\u0438\u0435 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043f\u0435\u0440\u0435\u0434 \u0437\u0430\u043a\u0440\u044b\u0442\u0438\u0435\u043c?",
                    "\u0647\u0644 \u062a\u0631\u064a\u062f \u062a\u062c\u0627\u0647\u0644 \u0627\u0644\u0645\u0631\u0641\u0642\u0627\u062a \u0627\u0644\u0645\u0639\u0644\u0651\u0642\u0629 \u0642\u0628\u0644 \u0627\u0644\u0625\u063a\u0644\u0627\u0642\u061f"
                );
            // Resolved value 64 tells the user what to do before archiving. It relates to the
            // archive action at 5 only through its wording. The third and fourth entries are
            // identical.
            case 64:
                return pick(
                    "Remove or send pending attachments before archiving.",
                    "\u5f52\u6863\u524d\u8bf7\u79fb\u9664\u6216\u53d1\u9001\u5f85\u5904\u7406\u9644\u4ef6\u3002",
                    "\u5c01\u5b58\u524d\u8acb\u79fb\u9664\u6216\u50b3\u9001\u5f85\u8655\u7406\u9644\u4ef6\u3002",
                    "\u5c01\u5b58\u524d\u8acb\u79fb\u9664\u6216\u50b3\u9001\u5f85\u8655\u7406\u9644\u4ef6\u3002",
                    "\u30a2\u30fc\u30ab\u30a4\u30d6\u524d\u306b\u9001\u4fe1\u5f85\u3061\u306e\u6dfb\u4ed8\u3092\u524a\u9664\u307e\u305f\u306f\u9001\u4fe1\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                    "\ubcf4\uad00\ud558\uae30 \uc804\uc5d0 \ub300\uae30 \uc911\uc778 \ucca8\ubd80\ub97c \uc0ad\uc81c\ud558\uac70\ub098 \ubcf4\ub0b4\uc138\uc694.",
                    "H\u00e3y x\u00f3a ho\u1eb7c g\u1eedi t\u1ec7p \u0111ang ch\u1edd tr\u01b0\u1edbc khi l\u01b0u tr\u1eef.",
                    "Retirez ou envoyez les pi\u00e8ces jointes avant d\u2019archiver.",
                    "Quita o env\u00eda los archivos pendientes antes de archivar.",
                    "Ausstehende Anh\u00e4nge vor dem Archivieren entfernen oder senden.",
                    "\u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u0438\u043b\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u044c\u0442\u0435 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043f\u0435\u0440\u0435\u0434 \u0430\u0440\u0445\u0438\u0432\u0430\u0446\u0438\u0435\u0439.",
                    "\u0623\u0632\u0644 \u0627\u0644\u0645\u0631\u0641\u0642\u0627\u062a \u0627\u0644\u0645\u0639\u0644\u0651\u0642\u0629 \u0623\u0648 \u0623\u0631\u0633\u0644\u0647\u0627 \u0642\u0628\u0644 \u0627\u0644\u0623\u0631\u0634\u0641\u0629."
                );
            // Resolved value 65 confirms that pending attachments were restored. The third and
            // fourth entries are identical. With localeIndex 1 the second entry is returned.
            case 65:
                return pick(
                    "Pending attachments restored.",
                    "\u5df2\u6062\u590d\u5f85\u53d1\u9001\u9644\u4ef6\u3002",
                    "\u5df2\u6062\u5fa9\u5f85\u50b3\u9001\u9644\u4ef6\u3002",
                    "\u5df2\u6062\u5fa9\u5f85\u50b3\u9001\u9644\u4ef6\u3002",
                    "\u9001\u4fe1\u5f85\u3061\u306e\u6dfb\u4ed8\u3092\u5fa9\u5143\u3057\u307e\u3057\u305f\u3002",
                    "\ub300\uae30 \uc911\uc778 \ucca8\ubd80\ub97c \ubcf5\uc6d0\ud588\uc2b5\ub2c8\ub2e4.",
                    "\u0110\u00e3 kh\u00f4i ph\u1ee5c t\u1ec7p \u0111ang ch\u1edd.",
                    "Pi\u00e8ces jointes en attente restaur\u00e9es.",
                    "Se restauraron los archivos pendientes.",
                    "Ausstehende Anh\u00e4nge wiederhergestellt.",
                    "\u041e\u0436\u0438\u0434\u0430\u044e\u0449\u0438\u0435 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b.",
                    "\u062a\u0645\u062a \u0627\u0633\u062a\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u0631\u0641\u0642\u0627\u062a \u0627\u0644\u0645\u0639\u0644\u0651\u0642\u0629."
                );
            // Resolved value 66 labels opening an attachment, and 67 is a shorter hint for the
            // same action. In both arms the third and fourth entries differ, so each of those
            // slots is maintained separately.
            case 66:
                return pick(
                    "Open attachment",
                    "\u6253\u5f00\u9644\u4ef6",
                    "\u958b\u555f\u9644\u4ef6",
                    "\u6253\u958b\u9644\u4ef6",
                    "\u6dfb\u4ed8\u3092\u958b\u304f",
                    "\ucca8\ubd80 \uc5f4\uae30",
                    "M\u1edf t\u1ec7p \u0111\u00ednh k\u00e8m",
                    "Ouvrir la pi\u00e8ce jointe",
                    "Abrir archivo",
                    "Anhang \u00f6ffnen",
                    "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0435",
                    "\u0641\u062a\u062d \u0627\u0644\u0645\u0631\u0641\u0642"
                );
            // Resolved value 67. The text speaks of tapping, but the class knows nothing about the
            // input method; the same string is returned whatever device or pointer the caller
            // uses.
            case 67:
                return pick(
                    "Tap to open",
                    "\u70b9\u6309\u6253\u5f00",
                    "\u9ede\u6309\u958b\u555f",
                    "\u64b3\u4e00\u4e0b\u6253\u958b",
                    "\u30bf\u30c3\u30d7\u3057\u3066\u958b\u304f",
                    "\ud0ed\ud558\uc5ec \uc5f4\uae30",
                    "Ch\u1ea1m \u0111\u1ec3 m\u1edf",
                    "Touchez pour ouvrir",
                    "Toca para abrir",
                    "Zum \u00d6ffnen tippen",
                    "\u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043e\u0442\u043a\u0440\u044b\u0442\u044c",
                    "\u0627\u0636\u063a\u0637 \u0644\u0644\u0641\u062a\u062d"
                );
            // Resolved value 68, a loading status with the same trailing escape in every entry.
            // The third and fourth entries differ.
            case 68:
                return pick(
                    "Loading privately\u2026",
                    "\u6b63\u5728\u79c1\u5bc6\u52a0\u8f7d\u2026",
                    "\u6b63\u5728\u79c1\u5bc6\u8f09\u5165\u2026",
                    "\u79c1\u4eba\u8f09\u5165\u7dca\u2026",
                    "\u975e\u516c\u958b\u3067\u8aad\u307f\u8fbc\u307f\u4e2d\u2026",
                    "\ube44\uacf5\uac1c\ub85c \ubd88\ub7ec\uc624\ub294 \uc911\u2026",
                    "\u0110ang t\u1ea3i ri\u00eang t\u01b0\u2026",
                    "Chargement priv\u00e9\u2026",
                    "Cargando de forma privada\u2026",
                    "Wird privat geladen\u2026",
                    "\u041f\u0440\u0438\u0432\u0430\u0442\u043d\u0430\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430\u2026",
                    "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0645\u064a\u0644 \u0628\u0634\u0643\u0644 \u062e\u0627\u0635\u2026"
                );
            // Resolved value 69 joins two parts with the separator escape used by 43 in every
            // entry except the fifth, which uses a different escape at that point. pick returns
            // literals unchanged, so code that splits this text on one separator will not split
            // the fifth slot.
            case 69:
                return pick(
                    "Playing \u00b7 tap to pause",
                    "\u6b63\u5728\u64ad\u653e \u00b7 \u70b9\u6309\u6682\u505c",
                    "\u6b63\u5728\u64ad\u653e \u00b7 \u9ede\u6309\u66ab\u505c",
                    "\u64ad\u653e\u7dca \u00b7 \u64b3\u4e00\u4e0b\u66ab\u505c",
                    "\u518d\u751f\u4e2d\u30fb\u30bf\u30c3\u30d7\u3067\u4e00\u6642\u505c\u6b62",
                    "\uc7ac\uc0dd \uc911 \u00b7 \ud0ed\ud558\uc5ec \uc77c\uc2dc\uc815\uc9c0",
                    "\u0110ang ph\u00e1t \u00b7 ch\u1ea1m \u0111\u1ec3 t\u1ea1m d\u1eebng",
                    "Lecture \u00b7 touchez pour mettre en pause",
                    "Reproduciendo \u00b7 toca para pausar",
                    "Wiedergabe \u00b7 zum Pausieren tippen",
                    "\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u0435 \u00b7 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u0434\u043b\u044f \u043f\u0430\u0443\u0437\u044b",
                    "\u0642\u064a\u062f \u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u00b7 \u0627\u0636\u063a\u0637 \u0644\u0644\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u0645\u0624\u0642\u062a"
                );
            // Resolved value 70, two sentences: one saying the preview is unavailable and one
            // saying file details remain. The class does not decide when a preview is unavailable;
            // it returns this text for value 70 whatever the situation.
            case 70:
                return pick(
                    "Preview is unavailable. File details remain visible.",
                    "\u9884\u89c8\u6682\u4e0d\u53ef\u7528\uff0c\u6587\u4ef6\u4fe1\u606f\u4ecd\u4f1a\u4fdd\u7559\u3002",
                    "\u9810\u89bd\u66ab\u4e0d\u53ef\u7528\uff0c\u6a94\u6848\u8cc7\u6599\u4ecd\u6703\u4fdd\u7559\u3002",
                    "\u9810\u89bd\u66ab\u6642\u7528\u5514\u5230\uff0c\u6a94\u6848\u8cc7\u6599\u4ecd\u7136\u6703\u986f\u793a\u3002",
                    "\u30d7\u30ec\u30d3\u30e5\u30fc\u306f\u5229\u7528\u3067\u304d\u307e\u305b\u3093\u3002\u30d5\u30a1\u30a4\u30eb\u60c5\u5831\u306f\u8868\u793a\u3055\u308c\u305f\u307e\u307e\u3067\u3059\u3002",
                    "\ubbf8\ub9ac\ubcf4\uae30\ub97c \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ud30c\uc77c \uc815\ubcf4\ub294 \uacc4\uc18d \ud45c\uc2dc\ub429\ub2c8\ub2e4.",
                    "Kh\u00f4ng th\u1ec3 xem tr\u01b0\u1edbc. Th\u00f4ng tin t\u1ec7p v\u1eabn hi\u1ec3n th\u1ecb.",
                    "L\u2019aper\u00e7u est indisponible. Les d\u00e9tails restent visibles.",
                    "La vista previa no est\u00e1 disponible. Los datos siguen visibles.",
                    "Vorschau nicht verf\u00fcgbar. Dateidetails bleiben sichtbar.",
                    "\u041f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u0421\u0432\u0435\u0434\u0435\u043d\u0438\u044f \u043e \u0444\u0430\u0439\u043b\u0435 \u043e\u0441\u0442\u0430\u043d\u0443\u0442\u0441\u044f \u0432\u0438\u0434\u0438\u043c\u044b\u043c\u0438.",
                    "\u0627\u0644\u0645\u0639\u0627\u064a\u0646\u0629 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d\u0629. \u0633\u062a\u0638\u0644 \u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0645\u0644\u0641 \u0638\u0627\u0647\u0631\u0629."
                );
            // Resolved value 71 explains that a preview was shortened. No length appears in the
            // text, and getLabel does no shortening itself; it only returns this sentence.
            case 71:
                return pick(
                    "Preview shortened for smooth display.",
                    "\u4e3a\u4fdd\u8bc1\u6d41\u7545\u663e\u793a\uff0c\u9884\u89c8\u5df2\u7f29\u77ed\u3002",
                    "\u70ba\u78ba\u4fdd\u6d41\u66a2\u986f\u793a\uff0c\u9810\u89bd\u5df2\u7e2e\u77ed\u3002",
                    "\u70ba\u5497\u6d41\u66a2\u986f\u793a\uff0c\u9810\u89bd\u5df2\u7e2e\u77ed\u3002",
                    "\u6ed1\u3089\u304b\u306a\u8868\u793a\u306e\u305f\u3081\u30d7\u30ec\u30d3\u30e5\u30fc\u3092\u77ed\u7e2e\u3057\u307e\u3057\u305f\u3002",
                    "\uc6d0\ud65c\ud55c \ud45c\uc2dc\ub97c \uc704\ud574 \ubbf8\ub9ac\ubcf4\uae30\ub97c \uc904\uc600\uc2b5\ub2c8\ub2e4.",
                    "B\u1ea3n xem tr\u01b0\u1edbc \u0111\u00e3 \u0111\u01b0\u1ee3c r\u00fat g\u1ecdn \u0111\u1ec3 hi\u1ec3n th\u1ecb m\u01b0\u1ee3t h\u01a1n.",
                    "Aper\u00e7u raccourci pour un affichage fluide.",
                    "Vista previa acortada para una visualizaci\u00f3n fluida.",
                    "Vorschau f\u00fcr eine fl\u00fcssige Anzeige gek\u00fcrzt.",
                    "\u041f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u0441\u043e\u043a\u0440\u0430\u0449\u0451\u043d \u0434\u043b\u044f \u043f\u043b\u0430\u0432\u043d\u043e\u0433\u043e \u043e\u0442\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f.",
                    "\u062a\u0645 \u0627\u062e\u062a\u0635\u0627\u0631 \u0627\u0644\u0645\u0639\u0627\u064a\u0646\u0629 \u0644\u0639\u0631\u0636 \u0623\u0643\u062b\u0631 \u0633\u0644\u0627\u0633\u0629."
                );
            // Resolved value 72, a permission message. The third and fourth entries are identical.
            // The class requests no permission; it only returns the text.
            case 72:
                return pick(
                    "Microphone permission is required.",
                    "\u9700\u8981\u9ea6\u514b\u98ce\u6743\u9650\u3002",
                    "\u9700\u8981\u54aa\u9ad8\u5cf0\u6b0a\u9650\u3002",
                    "\u9700\u8981\u54aa\u9ad8\u5cf0\u6b0a\u9650\u3002",
                    "\u30de\u30a4\u30af\u306e\u8a31\u53ef\u304c\u5fc5\u8981\u3067\u3059\u3002",
                    "\ub9c8\uc774\ud06c \uad8c\ud55c\uc774 \ud544\uc694\ud569\ub2c8\ub2e4.",
                    "C\u1ea7n quy\u1ec1n d\u00f9ng micr\u00f4.",
                    "L\u2019acc\u00e8s au microphone est requis.",
                    "Se requiere permiso de micr\u00f3fono.",
                    "Mikrofonzugriff ist erforderlich.",
                    "\u041d\u0443\u0436\u0435\u043d \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d\u0443.",
                    "\u064a\u0644\u0632\u0645 \u0625\u0630\u0646 \u0627\u0644\u0645\u064a\u0643\u0631\u0648\u0641\u0648\u0646."
                );
            // Resolved value 73. This text appears only when the caller asks for value 73;
            // getLabel has no way to find out whether a file picker is present.
            case 73:
                return pick(
                    "No compatible file picker is available.",
                    "\u6ca1\u6709\u53ef\u7528\u7684\u6587\u4ef6\u9009\u62e9\u5668\u3002",
                    "\u6c92\u6709\u53ef\u7528\u7684\u6a94\u6848\u9078\u64c7\u5668\u3002",
                    "\u5187\u53ef\u7528\u5605\u6a94\u6848\u9078\u64c7\u5668\u3002",
                    "\u5bfe\u5fdc\u3059\u308b\u30d5\u30a1\u30a4\u30eb\u9078\u629e\u753b\u9762\u304c\u3042\u308a\u307e\u305b\u3093\u3002",
                    "\ud638\ud658 \ud30c\uc77c \uc120\ud0dd\uae30\ub97c \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    "Kh\u00f4ng c\u00f3 tr\u00ecnh ch\u1ecdn t\u1ec7p ph\u00f9 h\u1ee3p.",
                    "Aucun s\u00e9lecteur de fichiers compatible.",
                    "No hay un selector de archivos compatible.",
                    "Keine kompatible Dateiauswahl verf\u00fcgbar.",
                    "\u041d\u0435\u0442 \u043f\u043e\u0434\u0445\u043e\u0434\u044f\u0449\u0435\u0433\u043e \u0441\u0440\u0435\u0434\u0441\u0442\u0432\u0430 \u0432\u044b\u0431\u043e\u0440\u0430 \u0444\u0430\u0439\u043b\u043e\u0432.",
                    "\u0644\u0627 \u064a\u062a\u0648\u0641\u0631 \u0645\u0646\u062a\u0642\u064a \u0645\u0644\u0641\u0627\u062a \u0645\u062a\u0648\u0627\u0641\u0642."
                );
            // Resolved value 74 names four kinds of accepted file. That list lives only in this
            // text, not in any constant in this class, so if the accepted kinds change, all twelve
            // entries have to be edited by hand.
            case 74:
                return pick(
                    "Choose a supported image, PDF, text, or audio file.",
                    "\u8bf7\u9009\u62e9\u652f\u6301\u7684\u56fe\u7247\u3001PDF\u3001\u6587\u672c\u6216\u97f3\u9891\u6587\u4ef6\u3002",
                    "\u8acb\u9078\u64c7\u652f\u63f4\u7684\u5716\u7247\u3001PDF\u3001\u6587\u5b57\u6216\u97f3\u8a0a\u6a94\u3002",
                    "\u8acb\u63c0\u652f\u63f4\u5605\u5716\u7247\u3001PDF\u3001\u6587\u5b57\u6216\u97f3\u8a0a\u6a94\u3002",
                    "\u5bfe\u5fdc\u3059\u308b\u753b\u50cf\u3001PDF\u3001\u30c6\u30ad\u30b9\u30c8\u3001\u97f3\u58f0\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                    "\uc9c0\uc6d0\ub418\ub294 \uc774\ubbf8\uc9c0, PDF, \ud14d\uc2a4\ud2b8 \ub610\ub294 \uc624\ub514\uc624\ub97c \uc120\ud0dd\ud558\uc138\uc694.",
                    "Ch\u1ecdn \u1ea3nh, PDF, v\u0103n b\u1ea3n ho\u1eb7c \u00e2m thanh \u0111\u01b0\u1ee3c h\u1ed7 tr\u1ee3.",
                    "Choisissez une image, un PDF, un texte ou un audio pris en charge.",
                    "Elige una imagen, PDF, texto o audio compatible.",
                    "W\u00e4hle ein unterst\u00fctztes Bild, PDF, Text oder Audio.",
                    "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u043e\u0435 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435, PDF, \u0442\u0435\u043a\u0441\u0442 \u0438\u043b\u0438 \u0430\u0443\u0434\u0438\u043e.",
                    "\u0627\u062e\u062a\u0631 \u0635\u0648\u0631\u0629 \u0623\u0648 PDF \u0623\u0648 \u0646\u0635\u064b\u0627 \u0623\u0648 \u0635\u0648\u062a\u064b\u0627 \u0645\u062f\u0639\u0648\u0645\u064b\u0627."
                );
            // Resolved value 75 reports an attachment that is too large without giving a size; the
            // only size figure in this class is in the text at 86. The second and third entries
            // are identical.
            case 75:
                return pick(
                    "This attachment is too large.",
                    "\u6b64\u9644\u4ef6\u592a\u5927\u3002",
                    "\u6b64\u9644\u4ef6\u592a\u5927\u3002",
                    "\u5462\u500b\u9644\u4ef6\u592a\u5927\u3002",
                    "\u3053\u306e\u6dfb\u4ed8\u306f\u5927\u304d\u3059\u304e\u307e\u3059\u3002",
                    "\ucca8\ubd80 \ud30c\uc77c\uc774 \ub108\ubb34 \ud07d\ub2c8\ub2e4.",
                    "T\u1ec7p \u0111\u00ednh k\u00e8m qu\u00e1 l\u1edbn.",
                    "Cette pi\u00e8ce jointe est trop volumineuse.",
                    "Este archivo es demasiado grande.",
                    "Dieser Anhang ist zu gro\u00df.",
                    "\u042d\u0442\u043e \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u043e\u0435.",
                    "\u0647\u0630\u0627 \u0627\u0644\u0645\u0631\u0641\u0642 \u0643\u0628\u064a\u0631 \u062c\u062f\u064b\u0627."
                );
            // Resolved value 76, progress text with the same trailing escape in every entry. The
            // third and fourth entries differ.
            case 76:
                return pick(
                    "Preparing attachment\u2026",
                    "\u6b63\u5728\u51c6\u5907\u9644\u4ef6\u2026",
                    "\u6b63\u5728\u6e96\u5099\u9644\u4ef6\u2026",
                    "\u6e96\u5099\u7dca\u9644\u4ef6\u2026",
                    "\u6dfb\u4ed8\u3092\u6e96\u5099\u4e2d\u2026",
                    "\ucca8\ubd80 \uc900\ube44 \uc911\u2026",
                    "\u0110ang chu\u1ea9n b\u1ecb t\u1ec7p\u2026",
                    "Pr\u00e9paration de la pi\u00e8ce jointe\u2026",
                    "Preparando archivo\u2026",
                    "Anhang wird vorbereitet\u2026",
                    "\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u044f\u2026",
                    "\u062c\u0627\u0631\u064d \u062a\u062c\u0647\u064a\u0632 \u0627\u0644\u0645\u0631\u0641\u0642\u2026"
                );
            // Resolved value 77, upload progress text. It describes how uploads happen, but this
            // class uploads nothing, so the wording has to follow the code that does the
            // uploading.
            case 77:
                return pick(
                    "Uploading attachments securely\u2026",
                    "\u6b63\u5728\u5b89\u5168\u4e0a\u4f20\u9644\u4ef6\u2026",
                    "\u6b63\u5728\u5b89\u5168\u4e0a\u50b3\u9644\u4ef6\u2026",
                    "\u5b89\u5168\u4e0a\u50b3\u7dca\u9644\u4ef6\u2026",
                    "\u6dfb\u4ed8\u3092\u5b89\u5168\u306b\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u4e2d\u2026",
                    "\ucca8\ubd80 \ud30c\uc77c\uc744 \uc548\uc804\ud558\uac8c \uc5c5\ub85c\ub4dc\ud558\ub294 \uc911\u2026",
                    "\u0110ang t\u1ea3i t\u1ec7p l\u00ean an to\u00e0n\u2026",
                    "T\u00e9l\u00e9versement s\u00e9curis\u00e9 des pi\u00e8ces jointes\u2026",
                    "Subiendo archivos de forma segura\u2026",
                    "Anh\u00e4nge werden sicher hochgeladen\u2026",
                    "\u0411\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u0430\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0439\u2026",
                    "\u062c\u0627\u0631\u064d \u0631\u0641\u0639 \u0627\u0644\u0645\u0631\u0641\u0642\u0627\u062a \u0628\u0623\u0645\u0627\u0646\u2026"
                );
            // Resolved value 78 tells the user to press the send button to retry. The button's own
            // label is the arm for 87, and the English entry here uses that same word; if the
            // button label changes, this sentence needs the matching change.
            case 78:
                return pick(
                    "Attachment upload failed. Tap Send to retry.",
                    "\u9644\u4ef6\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u70b9\u53d1\u9001\u91cd\u8bd5\u3002",
                    "\u9644\u4ef6\u4e0a\u50b3\u5931\u6557\uff0c\u8acb\u9ede\u50b3\u9001\u91cd\u8a66\u3002",
                    "\u9644\u4ef6\u4e0a\u50b3\u5931\u6557\uff0c\u9ede\u50b3\u9001\u518d\u8a66\u3002",
                    "\u6dfb\u4ed8\u306e\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u9001\u4fe1\u3067\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002",
                    "\ucca8\ubd80 \uc5c5\ub85c\ub4dc\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. \ubcf4\ub0b4\uae30\ub97c \ub20c\ub7ec \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc138\uc694.",
                    "T\u1ea3i t\u1ec7p th\u1ea5t b\u1ea1i. Nh\u1ea5n G\u1eedi \u0111\u1ec3 th\u1eed l\u1ea1i.",
                    "\u00c9chec du t\u00e9l\u00e9versement. Touchez Envoyer pour r\u00e9essayer.",
                    "Fall\u00f3 la carga. Pulsa Enviar para reintentar.",
                    "Upload fehlgeschlagen. Zum Wiederholen Senden tippen.",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c\u00bb \u0434\u043b\u044f \u043f\u043e\u0432\u0442\u043e\u0440\u0430.",
                    "\u0641\u0634\u0644 \u0631\u0641\u0639 \u0627\u0644\u0645\u0631\u0641\u0642. \u0627\u0636\u063a\u0637 \u0625\u0631\u0633\u0627\u0644 \u0644\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u0645\u062c\u062f\u062f\u064b\u0627."
                );
            // Resolved value 79 says details are temporarily unavailable. The class has no timer
            // or retry, so "temporarily" is only wording and nothing here brings the details back.
            case 79:
                return pick(
                    "Attachment details are temporarily unavailable.",
                    "\u9644\u4ef6\u4fe1\u606f\u6682\u4e0d\u53ef\u7528\u3002",
                    "\u9644\u4ef6\u8cc7\u6599\u66ab\u6642\u7121\u6cd5\u4f7f\u7528\u3002",
                    "\u9644\u4ef6\u8cc7\u6599\u66ab\u6642\u7528\u5514\u5230\u3002",
                    "\u6dfb\u4ed8\u60c5\u5831\u306f\u4e00\u6642\u7684\u306b\u5229\u7528\u3067\u304d\u307e\u305b\u3093\u3002",
                    "\ucca8\ubd80 \ud30c\uc77c \uc815\ubcf4\ub97c \uc77c\uc2dc\uc801\uc73c\ub85c \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    "Th\u00f4ng tin t\u1ec7p \u0111\u00ednh k\u00e8m t\u1ea1m th\u1eddi kh\u00f4ng kh\u1ea3 d\u1ee5ng.",
                    "Les d\u00e9tails des pi\u00e8ces jointes sont temporairement indisponibles.",
                    "Los datos de los archivos no est\u00e1n disponibles temporalmente.",
                    "Anhangdetails sind vor\u00fcbergehend nicht verf\u00fcgbar.",
                    "\u0421\u0432\u0435\u0434\u0435\u043d\u0438\u044f \u043e \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u044f\u0445 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b.",
                    "\u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0645\u0631\u0641\u0642\u0627\u062a \u063a\u064a\u0631 \u0645\u062a\u0627\u062d\u0629 \u0645\u0624\u0642\u062a\u064b\u0627."
                );
            // Resolved value 80, recording-in-progress text that tells the user to stop manually,
            // while 83 covers reaching a limit. The third and fourth entries differ.
            case 80:
                return pick(
                    "Recording\u2026 tap stop when finished.",
                    "\u6b63\u5728\u5f55\u97f3\u2026\u5b8c\u6210\u540e\u70b9\u505c\u6b62\u3002",
                    "\u6b63\u5728\u9304\u97f3\u2026\u5b8c\u6210\u5f8c\u9ede\u505c\u6b62\u3002",
                    "\u9304\u97f3\u7dca\u2026\u5b8c\u6210\u5f8c\u9ede\u505c\u6b62\u3002",
                    "\u9332\u97f3\u4e2d\u2026\u7d42\u308f\u3063\u305f\u3089\u505c\u6b62\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                    "\ub179\uc74c \uc911\u2026 \ub05d\ub098\uba74 \uc911\uc9c0\ub97c \ub204\ub974\uc138\uc694.",
                    "\u0110ang ghi \u00e2m\u2026 nh\u1ea5n d\u1eebng khi xong.",
                    "Enregistrement\u2026 arr\u00eatez une fois termin\u00e9.",
                    "Grabando\u2026 det\u00e9n al terminar.",
                    "Aufnahme\u2026 danach Stopp tippen.",
                    "\u0417\u0430\u043f\u0438\u0441\u044c\u2026 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u0441\u0442\u043e\u043f, \u043a\u043e\u0433\u0434\u0430 \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u0435.",
                    "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u0633\u062c\u064a\u0644\u2026 \u0623\u0648\u0642\u0641\u0647 \u0639\u0646\u062f \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621."
                );
            // Resolved value 81, a generic recording failure; 82 is the separate too-short case.
            // getLabel has no duration input, so choosing between them is left to the caller.
            case 81:
                return pick(
                    "Audio recording failed. Please try again.",
                    "\u5f55\u97f3\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002",
                    "\u9304\u97f3\u5931\u6557\uff0c\u8acb\u91cd\u8a66\u3002",
                    "\u9304\u97f3\u5931\u6557\uff0c\u8acb\u518d\u8a66\u3002",
                    "\u9332\u97f3\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002",
                    "\ub179\uc74c\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc138\uc694.",
                    "Ghi \u00e2m th\u1ea5t b\u1ea1i. H\u00e3y th\u1eed l\u1ea1i.",
                    "\u00c9chec de l\u2019enregistrement. R\u00e9essayez.",
                    "Fall\u00f3 la grabaci\u00f3n. Int\u00e9ntalo de nuevo.",
                    "Aufnahme fehlgeschlagen. Bitte erneut versuchen.",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u0430\u0443\u0434\u0438\u043e. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.",
                    "\u0641\u0634\u0644 \u0627\u0644\u062a\u0633\u062c\u064a\u0644. \u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627."
                );
            // Resolved value 82 asks for a longer recording without saying how long. No minimum
            // duration exists in this class, so the figure is never shown to the user from here.
            case 82:
                return pick(
                    "Record a little longer and try again.",
                    "\u8bf7\u5f55\u5f97\u7a0d\u957f\u4e00\u4e9b\u518d\u8bd5\u3002",
                    "\u8acb\u9304\u9577\u4e00\u9ede\u518d\u8a66\u3002",
                    "\u8acb\u9304\u9577\u5c11\u5c11\u518d\u8a66\u3002",
                    "\u3082\u3046\u5c11\u3057\u9577\u304f\u9332\u97f3\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                    "\uc870\uae08 \ub354 \uae38\uac8c \ub179\uc74c\ud574 \uc8fc\uc138\uc694.",
                    "H\u00e3y ghi \u00e2m l\u00e2u h\u01a1n m\u1ed9t ch\u00fat.",
                    "Enregistrez un peu plus longtemps.",
                    "Graba un poco m\u00e1s.",
                    "Bitte etwas l\u00e4nger aufnehmen.",
                    "\u0417\u0430\u043f\u0438\u0448\u0438\u0442\u0435 \u043d\u0435\u043c\u043d\u043e\u0433\u043e \u0434\u043e\u043b\u044c\u0448\u0435.",
                    "\u0633\u062c\u0651\u0644 \u0644\u0645\u062f\u0629 \u0623\u0637\u0648\u0644 \u0642\u0644\u064a\u0644\u064b\u0627."
                );
            // Resolved value 83 reports that a recording limit was reached and the audio attached.
            // The limit's value appears neither in the text nor anywhere in this class.
            case 83:
                return pick(
                    "Recording limit reached; audio attached.",
                    "\u5df2\u8fbe\u5230\u5f55\u97f3\u65f6\u957f\u4e0a\u9650\uff0c\u97f3\u9891\u5df2\u9644\u52a0\u3002",
                    "\u5df2\u9054\u9304\u97f3\u6642\u9577\u4e0a\u9650\uff0c\u97f3\u8a0a\u5df2\u9644\u52a0\u3002",
                    "\u9304\u97f3\u6642\u9593\u5230\u4e0a\u9650\uff0c\u97f3\u8a0a\u5df2\u52a0\u3002",
                    "\u9332\u97f3\u4e0a\u9650\u306b\u9054\u3057\u307e\u3057\u305f\u3002\u97f3\u58f0\u3092\u6dfb\u4ed8\u3057\u307e\u3057\u305f\u3002",
                    "\ub179\uc74c \ud55c\ub3c4\uc5d0 \ub3c4\ub2ec\ud574 \uc624\ub514\uc624\ub97c \ucca8\ubd80\ud588\uc2b5\ub2c8\ub2e4.",
                    "\u0110\u00e3 \u0111\u1ea1t gi\u1edbi h\u1ea1n; \u00e2m thanh \u0111\u00e3 \u0111\u01b0\u1ee3c \u0111\u00ednh k\u00e8m.",
                    "Limite atteinte ; l\u2019audio a \u00e9t\u00e9 joint.",
                    "L\u00edmite alcanzado; audio adjuntado.",
                    "Aufnahmelimit erreicht; Audio angeh\u00e4ngt.",
                    "\u0414\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442 \u043b\u0438\u043c\u0438\u0442; \u0430\u0443\u0434\u0438\u043e \u043f\u0440\u0438\u043a\u0440\u0435\u043f\u043b\u0435\u043d\u043e.",
                    "\u062a\u0645 \u0628\u0644\u0648\u063a \u0627\u0644\u062d\u062f\u061b \u0623\u064f\u0631\u0641\u0642 \u0627\u0644\u0635\u0648\u062a."
                );
            // Resolved value 84 states a limit of four files. The English entry spells the number
            // as a word, while the fifth and sixth entries contain the digit 4. Nothing links any
            // of them to a limit constant, so a changed limit means rewriting all twelve entries
            // by hand.
            case 84:
                return pick(
                    "You can attach up to four files.",
                    "\u6700\u591a\u53ef\u6dfb\u52a0\u56db\u4e2a\u9644\u4ef6\u3002",
                    "\u6700\u591a\u53ef\u52a0\u5165\u56db\u500b\u9644\u4ef6\u3002",
                    "\u6700\u591a\u53ef\u4ee5\u52a0\u56db\u500b\u9644\u4ef6\u3002",
                    "\u6dfb\u4ed8\u306f4\u4ef6\u307e\u3067\u3067\u3059\u3002",
                    "\ucca8\ubd80\ub294 \ucd5c\ub300 4\uac1c\uc785\ub2c8\ub2e4.",
                    "B\u1ea1n c\u00f3 th\u1ec3 \u0111\u00ednh k\u00e8m t\u1ed1i \u0111a b\u1ed1n t\u1ec7p.",
                    "Vous pouvez joindre jusqu\u2019\u00e0 quatre fichiers.",
                    "Puedes adjuntar hasta cuatro archivos.",
                    "Du kannst bis zu vier Dateien anh\u00e4ngen.",
                    "\u041c\u043e\u0436\u043d\u043e \u043f\u0440\u0438\u043a\u0440\u0435\u043f\u0438\u0442\u044c \u0434\u043e \u0447\u0435\u0442\u044b\u0440\u0451\u0445 \u0444\u0430\u0439\u043b\u043e\u0432.",
                    "\u064a\u0645\u0643\u0646 \u0625\u0631\u0641\u0627\u0642 \u0623\u0631\u0628\u0639\u0629 \u0645\u0644\u0641\u0627\u062a \u0643\u062d\u062f \u0623\u0642\u0635\u0649."
                );
            // Resolved value 85 follows the same pattern with a limit of two images: the fifth and
            // sixth entries hold the digit 2 and the English entry spells it out. Changing the
            // limit means editing every entry.
            case 85:
                return pick(
                    "You can attach up to two images.",
                    "\u6700\u591a\u53ef\u6dfb\u52a0\u4e24\u5f20\u56fe\u7247\u3002",
                    "\u6700\u591a\u53ef\u52a0\u5165\u5169\u5f35\u5716\u7247\u3002",
                    "\u6700\u591a\u53ef\u4ee5\u52a0\u5169\u5f35\u5716\u7247\u3002",
                    "\u753b\u50cf\u306f2\u679a\u307e\u3067\u3067\u3059\u3002",
                    "\uc774\ubbf8\uc9c0\ub294 \ucd5c\ub300 2\uac1c\uc785\ub2c8\ub2e4.",
                    "B\u1ea1n c\u00f3 th\u1ec3 \u0111\u00ednh k\u00e8m t\u1ed1i \u0111a hai \u1ea3nh.",
                    "Vous pouvez joindre jusqu\u2019\u00e0 deux images.",
                    "Puedes adjuntar hasta dos im\u00e1genes.",
                    "Du kannst bis zu zwei Bilder anh\u00e4ngen.",
                    "\u041c\u043e\u0436\u043d\u043e \u043f\u0440\u0438\u043a\u0440\u0435\u043f\u0438\u0442\u044c \u0434\u043e \u0434\u0432\u0443\u0445 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0439.",
                    "\u064a\u0645\u0643\u0646 \u0625\u0631\u0641\u0627\u0642 \u0635\u0648\u0631\u062a\u064a\u0646 \u0643\u062d\u062f \u0623\u0642\u0635\u0649."
                );
            // Resolved value 86 carries the figure 32 in every entry. The sixth entry writes the
            // unit with no space after the number, and the eighth uses a different unit
            // abbreviation. These differences are part of each literal and are returned as
            // written.
            case 86:
                return pick(
                    "Attachments must total 32 MB or less.",
                    "\u9644\u4ef6\u603b\u5927\u5c0f\u4e0d\u5f97\u8d85\u8fc7 32 MB\u3002",
                    "\u9644\u4ef6\u7e3d\u5927\u5c0f\u4e0d\u5f97\u8d85\u904e 32 MB\u3002",
                    "\u9644\u4ef6\u7e3d\u5927\u5c0f\u5514\u53ef\u4ee5\u8d85\u904e 32 MB\u3002",
                    "\u6dfb\u4ed8\u306e\u5408\u8a08\u306f32 MB\u4ee5\u4e0b\u306b\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                    "\ucca8\ubd80 \ud30c\uc77c \ud569\uacc4\ub294 32MB \uc774\ud558\uc5ec\uc57c \ud569\ub2c8\ub2e4.",
                    "T\u1ed5ng t\u1ec7p \u0111\u00ednh k\u00e8m kh\u00f4ng qu\u00e1 32 MB.",
                    "Les pi\u00e8ces jointes doivent totaliser 32 Mo ou moins.",
                    "Los archivos deben sumar 32 MB o menos.",
                    "Anh\u00e4nge d\u00fcrfen zusammen h\u00f6chstens 32 MB gro\u00df sein.",
                    "\u041e\u0431\u0449\u0438\u0439 \u0440\u0430\u0437\u043c\u0435\u0440 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0439 \u2014 \u043d\u0435 \u0431\u043e\u043b\u0435\u0435 32 \u041c\u0411.",
                    "\u064a\u062c\u0628 \u0623\u0644\u0627 \u064a\u062a\u062c\u0627\u0648\u0632 \u0645\u062c\u0645\u0648\u0639 \u0627\u0644\u0645\u0631\u0641\u0642\u0627\u062a 32 \u0645\u064a\u063a\u0627\u0628\u0627\u064a\u062a."
                );
            // Resolved value 87, the send label. The third and fourth entries are identical. The
            // text at 78 refers to this button by name, so the two should change together.
            case 87:
                return pick(
                    "Send",
                    "\u53d1\u9001",
                    "\u50b3\u9001",
                    "\u50b3\u9001",
                    "\u9001\u4fe1",
                    "\ubcf4\ub0b4\uae30",
                    "G\u1eedi",
                    "Envoyer",
                    "Enviar",
                    "Senden",
                    "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c",
                    "\u0625\u0631\u0633\u0627\u0644"
                );
            // Resolved value 88, a one-word label for the user. The second, third and fourth
            // entries are identical, so localeIndex 1, 2 and 3 all return the same string.
            case 88:
                return pick(
                    "You",
                    "\u4f60",
                    "\u4f60",
                    "\u4f60",
                    "\u3042\u306a\u305f",
                    "\ub098",
                    "B\u1ea1n",
                    "Vous",
                    "T\u00fa",
                    "Du",
                    "\u0412\u044b",
                    "\u0623\u0646\u062a"
                );
            // Resolved value 89, a generic busy label. Every entry ends with the same trailing
            // escape, and the third and fourth entries differ.
            case 89:
                return pick(
                    "Working\u2026",
                    "\u5904\u7406\u4e2d\u2026",
                    "\u8655\u7406\u4e2d\u2026",
                    "\u8655\u7406\u7dca\u2026",
                    "\u51e6\u7406\u4e2d\u2026",
                    "\uc791\uc5c5 \uc911\u2026",
                    "\u0110ang x\u1eed l\u00fd\u2026",
                    "Traitement\u2026",
                    "Procesando\u2026",
                    "Wird bearbeitet\u2026",
                    "\u0412\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f\u2026",
                    "\u062c\u0627\u0631\u064d \u0627\u0644\u0639\u0645\u0644\u2026"
                );
            // Resolved value 90 describes a paused connection and a task being resumed. The class
            // does no reconnecting; it returns this sentence whenever value 90 is requested.
            case 90:
                return pick(
                    "Connection paused. Safely resuming the same task\u2026",
                    "\u8fde\u63a5\u6682\u505c\uff0c\u6b63\u5728\u5b89\u5168\u6062\u590d\u540c\u4e00\u4efb\u52a1\u2026",
                    "\u9023\u7dda\u66ab\u505c\uff0c\u6b63\u5728\u5b89\u5168\u6062\u5fa9\u540c\u4e00\u4efb\u52d9\u2026",
                    "\u9023\u7dda\u66ab\u505c\uff0c\u5b89\u5168\u6062\u5fa9\u7dca\u540c\u4e00\u500b\u4efb\u52d9\u2026",
                    "\u63a5\u7d9a\u304c\u4e2d\u65ad\u3057\u307e\u3057\u305f\u3002\u540c\u3058\u30bf\u30b9\u30af\u3092\u5b89\u5168\u306b\u518d\u958b\u4e2d\u2026",
                    "\uc5f0\uacb0\uc774 \uc911\ub2e8\ub418\uc5b4 \uac19\uc740 \uc791\uc5c5\uc744 \uc548\uc804\ud558\uac8c \uc7ac\uac1c \uc911\u2026",
                    "K\u1ebft n\u1ed1i t\u1ea1m d\u1eebng. \u0110ang ti\u1ebfp t\u1ee5c an to\u00e0n c\u00f9ng t\u00e1c v\u1ee5\u2026",
                    "Connexion interrompue. Reprise s\u00fbre de la m\u00eame t\u00e2che\u2026",
                    "Conexi\u00f3n interrumpida. Reanudando la misma tarea\u2026",
                    "Verbindung pausiert. Dieselbe Aufgabe wird sicher fortgesetzt\u2026",
                    "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0440\u0432\u0430\u043d\u043e. \u0411\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u043c \u0442\u0443 \u0436\u0435 \u0437\u0430\u0434\u0430\u0447\u0443\u2026",
                    "\u062a\u0648\u0642\u0641 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0645\u0624\u0642\u062a\u064b\u0627. \u062c\u0627\u0631\u064d \u0627\u0633\u062a\u0626\u0646\u0627\u0641 \u0627\u0644\u0645\u0647\u0645\u0629 \u0646\u0641\u0633\u0647\u0627 \u0628\u0623\u0645\u0627\u0646\u2026"
                );
            // Resolved value 91 follows the acceptance of a task; 96 covers a task that did not
            // complete and 97 one that is still running. The caller picks whichever matches the
            // task's state, since this class holds none.
            case 91:
                return pick(
                    "Task accepted. Waiting for the result\u2026",
                    "\u4efb\u52a1\u5df2\u63a5\u53d7\uff0c\u6b63\u5728\u7b49\u5f85\u7ed3\u679c\u2026",
                    "\u4efb\u52d9\u5df2\u63a5\u53d7\uff0c\u6b63\u5728\u7b49\u5f85\u7d50\u679c\u2026",
                    "\u4efb\u52d9\u5df2\u63a5\u53d7\uff0c\u7b49\u7dca\u7d50\u679c\u2026",
                    "\u30bf\u30b9\u30af\u3092\u53d7\u3051\u4ed8\u3051\u307e\u3057\u305f\u3002\u7d50\u679c\u3092\u5f85\u3063\u3066\u3044\u307e\u3059\u2026",
                    "\uc791\uc5c5\uc774 \uc811\uc218\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uacb0\uacfc\ub97c \uae30\ub2e4\ub9ac\ub294 \uc911\u2026",
                    "T\u00e1c v\u1ee5 \u0111\u00e3 \u0111\u01b0\u1ee3c nh\u1eadn. \u0110ang ch\u1edd k\u1ebft qu\u1ea3\u2026",
                    "T\u00e2che accept\u00e9e. R\u00e9sultat en attente\u2026",
                    "Tarea aceptada. Esperando el resultado\u2026",
                    "Aufgabe angenommen. Ergebnis wird erwartet\u2026",
                    "\u0417\u0430\u0434\u0430\u0447\u0430 \u043f\u0440\u0438\u043d\u044f\u0442\u0430. \u041e\u0436\u0438\u0434\u0430\u0435\u043c \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u2026",
                    "\u062a\u0645 \u0642\u0628\u0648\u0644 \u0627\u0644\u0645\u0647\u0645\u0629. \u062c\u0627\u0631\u064d \u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0646\u062a\u064a\u062c\u0629\u2026"
                );
            // Resolved value 92 contains a product name as literal text in every entry. No
            // constant supplies that name, so renaming it means editing all twelve entries.
            case 92:
                return pick(
                    "Sign in from Quillora to use AI Agent.",
                    "\u8bf7\u5148\u5728 Quillora \u767b\u5f55\u4ee5\u4f7f\u7528 AI \u667a\u80fd\u4f53\u3002",
                    "\u8acb\u5148\u5728 Quillora \u767b\u5165\u4ee5\u4f7f\u7528 AI \u667a\u80fd\u9ad4\u3002",
                    "\u8acb\u5148\u55ba Quillora \u767b\u5165\u5148\u53ef\u4ee5\u7528 AI \u667a\u80fd\u9ad4\u3002",
                    "Quillora\u306b\u30ed\u30b0\u30a4\u30f3\u3057\u3066\u304b\u3089\u3054\u5229\u7528\u304f\u3060\u3055\u3044\u3002",
                    "Quillora\uc5d0 \ub85c\uadf8\uc778\ud55c \ud6c4 \uc0ac\uc6a9\ud558\uc138\uc694.",
                    "\u0110\u0103ng nh\u1eadp Quillora \u0111\u1ec3 d\u00f9ng t\u00e1c nh\u00e2n AI.",
                    "Connectez-vous \u00e0 Quillora pour utiliser l\u2019agent.",
                    "Inicia sesi\u00f3n en Quillora para usar el agente.",
                    "Melden Sie sich in Quillora an.",
                    "\u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0432 Quillora, \u0447\u0442\u043e\u0431\u044b \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u0430\u0433\u0435\u043d\u0442\u0430.",
                    "\u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0625\u0644\u0649 Quillora \u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0648\u0643\u064a\u0644."
                );
            // Resolved value 93, a failure to load a conversation, distinct from 30 for its
            // history. The third and fourth entries differ.
            case 93:
                return pick(
                    "Conversation could not be loaded.",
                    "\u65e0\u6cd5\u52a0\u8f7d\u5bf9\u8bdd\u3002",
                    "\u7121\u6cd5\u8f09\u5165\u5c0d\u8a71\u3002",
                    "\u8f09\u5165\u5514\u5230\u5c0d\u8a71\u3002",
                    "\u4f1a\u8a71\u3092\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
                    "\ub300\ud654\ub97c \ubd88\ub7ec\uc62c \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    "Kh\u00f4ng th\u1ec3 t\u1ea3i cu\u1ed9c tr\u00f2 chuy\u1ec7n.",
                    "Impossible de charger la conversation.",
                    "No se pudo cargar la conversaci\u00f3n.",
                    "Unterhaltung konnte nicht geladen werden.",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u0438\u0430\u043b\u043e\u0433.",
                    "\u062a\u0639\u0630\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629."
                );
            // Resolved value 94, a failure to create a conversation. It is the failure counterpart
            // of the new action at 4, kept as a separate arm that the caller requests when
            // creation fails.
            case 94:
                return pick(
                    "Conversation could not be created.",
                    "\u65e0\u6cd5\u521b\u5efa\u5bf9\u8bdd\u3002",
                    "\u7121\u6cd5\u5efa\u7acb\u5c0d\u8a71\u3002",
                    "\u5efa\u7acb\u5514\u5230\u5c0d\u8a71\u3002",
                    "\u4f1a\u8a71\u3092\u4f5c\u6210\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
                    "\ub300\ud654\ub97c \ub9cc\ub4e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    "Kh\u00f4ng th\u1ec3 t\u1ea1o cu\u1ed9c tr\u00f2 chuy\u1ec7n.",
                    "Impossible de cr\u00e9er la conversation.",
                    "No se pudo crear la conversaci\u00f3n.",
                    "Unterhaltung konnte nicht erstellt werden.",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0437\u0434\u0430\u0442\u044c \u0434\u0438\u0430\u043b\u043e\u0433.",
                    "\u062a\u0639\u0630\u0631 \u0625\u0646\u0634\u0627\u0621 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629."
                );
            // Resolved value 95, a failure of a single request, while 96 is a failure of a whole
            // task. They are two arms, and the caller decides which applies.
            case 95:
                return pick(
                    "AI Agent could not complete this request.",
                    "AI \u667a\u80fd\u4f53\u65e0\u6cd5\u5b8c\u6210\u6b64\u8bf7\u6c42\u3002",
                    "AI \u667a\u80fd\u9ad4\u7121\u6cd5\u5b8c\u6210\u6b64\u8acb\u6c42\u3002",
                    "AI \u667a\u80fd\u9ad4\u5b8c\u6210\u5514\u5230\u5462\u500b\u8acb\u6c42\u3002",
                    "\u30ea\u30af\u30a8\u30b9\u30c8\u3092\u5b8c\u4e86\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
                    "\uc694\uccad\uc744 \uc644\ub8cc\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    "T\u00e1c nh\u00e2n AI kh\u00f4ng th\u1ec3 ho\u00e0n t\u1ea5t y\u00eau c\u1ea7u.",
                    "L\u2019agent IA n\u2019a pas pu terminer la demande.",
                    "El agente no pudo completar la solicitud.",
                    "Der KI-Agent konnte die Anfrage nicht abschlie\u00dfen.",
                    "\u0418\u0418-\u0430\u0433\u0435\u043d\u0442 \u043d\u0435 \u0441\u043c\u043e\u0433 \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0437\u0430\u043f\u0440\u043e\u0441.",
                    "\u062a\u0639\u0630\u0631 \u0639\u0644\u0649 \u0627\u0644\u0648\u0643\u064a\u0644 \u0625\u0643\u0645\u0627\u0644 \u0627\u0644\u0637\u0644\u0628."
                );
            // Resolved value 96. The third and fourth entries differ. With localeIndex 11 or
            // higher the twelfth entry is returned, as pick caps the index at 11 for this
            // twelve-entry list.
            case 96:
                return pick(
                    "The Agent task did not complete.",
                    "\u667a\u80fd\u4f53\u4efb\u52a1\u672a\u80fd\u5b8c\u6210\u3002",
                    "\u667a\u80fd\u9ad4\u4efb\u52d9\u672a\u80fd\u5b8c\u6210\u3002",
                    "\u667a\u80fd\u9ad4\u4efb\u52d9\u672a\u5b8c\u6210\u3002",
                    "\u30bf\u30b9\u30af\u3092\u5b8c\u4e86\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
                    "\uc5d0\uc774\uc804\ud2b8 \uc791\uc5c5\uc774 \uc644\ub8cc\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.",
                    "T\u00e1c v\u1ee5 kh\u00f4ng ho\u00e0n t\u1ea5t.",
                    "La t\u00e2che n\u2019a pas abouti.",
                    "La tarea no se complet\u00f3.",
                    "Die Aufgabe wurde nicht abgeschlossen.",
                    "\u0417\u0430\u0434\u0430\u0447\u0430 \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430.",
                    "\u0644\u0645 \u062a\u0643\u062a\u0645\u0644 \u0645\u0647\u0645\u0629 \u0627\u0644\u0648\u0643\u064a\u0644."
                );
            // Resolved value 97, two sentences telling the user to reopen the conversation. The
            // class keeps no task state; it only returns this text when asked for 97.
            case 97:
                return pick(
                    "The task is still running. Reopen this conversation to continue.",
                    "\u4efb\u52a1\u4ecd\u5728\u8fd0\u884c\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u6b64\u5bf9\u8bdd\u7ee7\u7eed\u3002",
                    "\u4efb\u52d9\u4ecd\u5728\u57f7\u884c\uff0c\u8acb\u91cd\u65b0\u958b\u555f\u6b64\u5c0d\u8a71\u7e7c\u7e8c\u3002",
                    "\u4efb\u52d9\u4ef2\u904b\u884c\u7dca\uff0c\u91cd\u65b0\u6253\u958b\u5462\u500b\u5c0d\u8a71\u5c31\u53ef\u4ee5\u7e7c\u7e8c\u3002",
                    "\u30bf\u30b9\u30af\u306f\u5b9f\u884c\u4e2d\u3067\u3059\u3002\u3053\u306e\u4f1a\u8a71\u3092\u958b\u304d\u76f4\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                    "\uc791\uc5c5\uc774 \uacc4\uc18d \uc2e4\ud589 \uc911\uc785\ub2c8\ub2e4. \ub300\ud654\ub97c \ub2e4\uc2dc \uc5ec\uc138\uc694.",
                    "T\u00e1c v\u1ee5 v\u1eabn \u0111ang ch\u1ea1y. M\u1edf l\u1ea1i cu\u1ed9c tr\u00f2 chuy\u1ec7n \u0111\u1ec3 ti\u1ebfp t\u1ee5c.",
                    "La t\u00e2che continue. Rouvrez cette conversation pour poursuivre.",
                    "La tarea sigue activa. Reabre esta conversaci\u00f3n para continuar.",
                    "Die Aufgabe l\u00e4uft weiter. \u00d6ffnen Sie die Unterhaltung erneut.",
                    "\u0417\u0430\u0434\u0430\u0447\u0430 \u0435\u0449\u0451 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f. \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0434\u0438\u0430\u043b\u043e\u0433 \u0441\u043d\u043e\u0432\u0430.",
                    "\u0627\u0644\u0645\u0647\u0645\u0629 \u0645\u0627 \u0632\u0627\u0644\u062a \u062a\u0639\u0645\u0644. \u0623\u0639\u062f \u0641\u062a\u062d \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u0644\u0644\u0645\u062a\u0627\u0628\u0639\u0629."
                );
            // Resolved value 98, the highest numbered arm. The first and eighth entries are the
            // same literal, and the third and fourth are identical. A resolved value of 99 or
            // more, or one below 0, goes to the default arm.
            case 98:
                return pick(
                    "Source",
                    "\u6765\u6e90",
                    "\u4f86\u6e90",
                    "\u4f86\u6e90",
                    "\u51fa\u5178",
                    "\ucd9c\ucc98",
                    "Ngu\u1ed3n",
                    "Source",
                    "Fuente",
                    "Quelle",
                    "\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a",
                    "\u0627\u0644\u0645\u0635\u062f\u0631"
                );
            // Any resolved value without a case returns an empty string rather than null. Callers
            // need no null check, but an unmatched key shows as a blank label instead of raising
            // an error.
            default:
                return "";
        }
    }

    // An index past the last translation falls back to the last one.
    public String pick(String... translations) {
        // Handles a call with no arguments, where indexing would throw. Every call in getLabel
        // passes exactly twelve arguments, so only other callers can reach this branch.
        if (translations.length == 0) {
            return "";
        }
        // Math.min caps the index at the last position. With twelve entries and localeIndex 14,
        // min(14, 11) = 11 returns the twelfth entry; with localeIndex 3 it returns the fourth. A
        // list with fewer entries caps lower: for example, with five entries, localeIndex 9
        // returns the fifth.
        return translations[Math.min(localeIndex, translations.length - 1)];
    }

    /**
     * Leaves localeIndex at Java's default of 0, so each label comes from the first entry of its
     * list until the field is assigned.
     */
    public LocalizedStrings() {}
}
