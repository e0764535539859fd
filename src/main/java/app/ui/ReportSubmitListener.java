/*
 * Validates a report dialog and, when the input passes, locks the dialog and hands submission to a
 * background task. Checks run in order: the selected position must map into REPORT_REASONS, the
 * "other" reason needs details, and details are capped at 1000 characters. Each failure shows a
 * localized message and returns early, leaving every control enabled for another try.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class ReportSubmitListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Spinner reasonSpinner;
    public final EditText detailsInput;
    public final TextView errorView;
    public final Button submitButton;
    public final AlertDialog dialog;
    public final String targetId;
    public final int targetType;

    public ReportSubmitListener(MainActivity mainActivity, Spinner spinner, EditText editText, TextView textView, Button button, AlertDialog alertDialog, String str, int i) {
        this.activity = mainActivity;
        this.reasonSpinner = spinner;
        this.detailsInput = editText;
        this.errorView = textView;
        this.submitButton = button;
        this.dialog = alertDialog;
        this.targetId = str;
        this.targetType = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int inkColor = MainActivity.INK_COLOR;
        int selectedItemPosition = this.reasonSpinner.getSelectedItemPosition();
        String reason = "";
        // Covers a spinner with no selection, which reports -1, and any position past the array;
        // both leave the reason empty.
        if (selectedItemPosition >= 0 && selectedItemPosition < MainActivity.REPORT_REASONS.length) {
            reason = MainActivity.REPORT_REASONS[selectedItemPosition];
        }
        String details = MainActivity.textOf(this.detailsInput);
        if (reason.isEmpty()) {
            this.errorView.setText(this.activity.localize("Select a report reason.", "请选择举报原因。", "報告理由を選択してください。"));
            this.errorView.setVisibility(View.VISIBLE);
            return;
        }
        // The details check only applies to "other"; any other reason may be sent with empty
        // details.
        if ("other".equals(reason) && details.isEmpty()) {
            this.detailsInput.setError(this.activity.localize("Add details for Other.", "选择“其他”时请填写详情。", "「その他」の詳細を入力してください。"));
            return;
        }
        // The limit is inclusive: 1000 characters pass and 1001 are rejected.
        if (details.length() > 1000) {
            this.detailsInput.setError(this.activity.localize("Details must be 1000 characters or fewer.", "详情不得超过 1000 个字符。", "詳細は1000文字以内で入力してください。"));
            return;
        }
        // Clears any earlier details error, then disables the spinner, the details field, the
        // submit button and the dialog's negative button. A second click cannot start a duplicate
        // submission while the task runs.
        this.detailsInput.setError(null);
        this.reasonSpinner.setEnabled(false);
        this.detailsInput.setEnabled(false);
        this.submitButton.setEnabled(false);
        this.dialog.getButton(-2).setEnabled(false);
        this.errorView.setText(this.activity.localize("Submitting report...", "正在提交举报...", "報告を送信中..."));
        this.errorView.setVisibility(View.VISIBLE);
        // The task receives the dialog and all the disabled views along with the target, reason
        // and details.
        this.activity.backgroundExecutor.execute(new SafetyReportTask(this.activity, this.targetId, this.targetType, reason, details, this.dialog, this.reasonSpinner, this.detailsInput, this.submitButton, this.errorView));
    }
}
