package common;

import tasks.ApiResult;
import tasks.ResultValidator;

// Stands in for small Firebase callbacks the app build merged by kind: 18-20 and others pick the
// library version value ActionDispatcher reads, 11 ends a service binding with result code 403.
public final class MultiAction implements ResultValidator {

    public final int kind;

    public MultiAction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object handleResult(ApiResult result) {
        return 403;
    }

}
