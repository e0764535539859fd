package installations;

import tasks.ApiResult;

// Stands in for Firebase Installations: hands out the installation's auth token.
public interface InstallationsService extends InstallationsApi {

    ApiResult getToken();

}
