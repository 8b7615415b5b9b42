/*
 * Toggles the user's enrollment in a lecture through LectureService: an approved lecture is
 * dismissed and any other is bound, the outcome is reported through BindCallback, and error
 * messages go to a snackbar or toast on the given activity. The request runs asynchronously
 * through Retrofit, so doBind returns before any outcome callback fires.
 */
package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.LectureService;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LectureBinder {

    /**
     * Call order: startLoading and onInitBind synchronously; then finishLoading, followed either
     * by onSuccess or an error message and then onRequestSucceed, or, on a network failure, by
     * onFail.
     */
    public interface BindCallback {
        void startLoading();
        void onInitBind();
        void onSuccess(Response<JsonResponse> response);
        void onRequestSucceed();
        void finishLoading();
        void onFail();
    }

    public static void doBind(final Lecture lecture,
                              final Person user,
                              final ToolbarActivity activity,
                              final BindCallback callback) {
        callback.startLoading();
        callback.onInitBind();
        LectureService.Calls service = LectureService.getCalls(activity);
        Call<JsonResponse> call;
        // Only the exact string "1" counts as approved; any other value, including "0", sends a
        // bind request.
        if (lecture.getApproved().equals("1")) {
            call = service.dismiss(user.getTokenID(), lecture.getActivityID());
        } else {
            call = service.bind(user.getTokenID(), lecture.getActivityID());
        }
        call.enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // Runs before the outcome handling, so the loading state ends even when the error
                // parsing below throws.
                callback.finishLoading();
                // isSuccessful covers every 2xx code, so requiring 200 sends 201 or 204 responses
                // to the error branch.
                if (response.isSuccessful() && response.code() == 200) {
                    callback.onSuccess(response);
                } else {
                    try {
                        JsonParser parser = new JsonParser();
                        // Expects an error body shaped like {"error":{"message":"..."}}; a missing
                        // body or any other shape throws, and the catch then shows the HTTP status
                        // message instead, even for a 403.
                        JsonElement element = parser.parse(response.errorBody().string());
                        String error = element
                                .getAsJsonObject()
                                .get("error")
                                .getAsJsonObject()
                                .get("message")
                                .getAsString();
                        if (response.code() == 403) {
                            ToastHelper.make(
                                    activity.getString(R.string.not_enrolled_at_this_event),
                                    activity.getApplicationContext()
                            );
                        } else if (activity.coordinatorLayout != null){
                            SnackbarHelper.error(activity.coordinatorLayout, error);
                        } else {
                            ToastHelper.make(error, activity.getApplicationContext());
                        }
                    } catch (Exception e) {
                        // Snackbar de erro
                        if (activity.coordinatorLayout != null) {
                            SnackbarHelper.error(
                                    activity.coordinatorLayout,
                                    response.message()
                            );
                        } else {
                            ToastHelper.make(response.message(), activity.getApplicationContext());
                        }
                    }
                }
                // Runs after both successful and HTTP error responses, so it means the server
                // answered, not that the bind worked.
                callback.onRequestSucceed();
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                callback.finishLoading();
                // Snackbar de erro de conexão
                ToastHelper.make(
                        R.string.snackbar_text_network_error,
                        activity.getApplicationContext()
                );
                // Only network-level failures reach here; onRequestSucceed is not called on this
                // path.
                callback.onFail();
            }
        });
    }

}
