/*
 * Wraps the app's account, team and token REST calls in RxJava 1 Observables that emit a
 * Pair<Boolean, Object>: true with the server's JsonObject when its "success" field is true, false
 * with a message otherwise. Each request method follows the same path: a guard on empty or null
 * arguments, a call through one of three TMB_RestfulAdapter accessors, retryWhen with
 * RetryWithDelay(2, 1000), a map that reads "success" and "all", an error handler that turns
 * failures into a message, and subscribeOn(Schedulers.io()). All methods are static and the class
 * holds no fields, so calls share no state and need no order. Two private helpers turn a file name
 * into its lowercase extension and a byte count into a KB, MB or GB string.
 */
package io.lanrilix.tm.browser.network;

import android.support.v4.util.Pair;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.lanrilix.tm.browser.common.RxUtils.RetryWithDelay;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Static-only holder with no fields; every call builds its own Observable chain, and each
 * error-parsing helper creates its own Gson instance.
 */
@SuppressWarnings("WeakerAccess")
public class TMB_network {

    /**
     * Reads the error body of an HttpException and parses it into a JsonObject, for callers that
     * need more of the server's error than the "all" text. Returns null for any other Throwable
     * and when reading the body raises IOException. Only IOException is caught: an empty body, or
     * one that does not parse to a JSON object, raises an unchecked exception instead of returning
     * null.
     */
    public static JsonObject getErrorJsonObject(Throwable e) {
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            try {
                // OkHttp's ResponseBody.string() reads the whole body and closes it, so a
                // response's error body can be consumed this way only once.
                return new GsonBuilder()
                    .setPrettyPrinting()
                    .create()
                    .fromJson(httpException.response().errorBody().string(), JsonElement.class)
                    .getAsJsonObject();
            } catch (IOException e1) {
                // A read failure is printed and mapped to null, the same result as a non-HTTP
                // error, so callers cannot tell the two cases apart.
                e1.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the "all" field of the HttpException's JSON error body; non-HTTP errors and body
     * read failures give the fixed text "Network Error". Example: a 400 response with body
     * {"success":false,"all":"Invalid code"} yields "Invalid code". If "all" is absent, get
     * returns null and getAsString throws NullPointerException, which this method does not catch.
     */
    public static String getErrorMsg(Throwable e) {
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            try {
                return new GsonBuilder()
                    .setPrettyPrinting()
                    .create()
                    .fromJson(httpException.response().errorBody().string(), JsonElement.class)
                    .getAsJsonObject()
                    .get("all").getAsString();
            } catch (IOException e1) {
                e1.printStackTrace();
                return "Network Error";
            }
        } else {
            // Timeouts, connection failures and exceptions thrown inside a map step all arrive
            // here, since only HttpException carries a response body to read.
            return "Network Error";
        }
    }

    /**
     * Sends email and emailCode through getV10Interface. Only email is checked, so an empty
     * emailCode passes the guard and is sent as given.
     */
    public static Observable<Pair<Boolean, Object>> joinAndSendEmailCode(String email, String emailCode) throws Exception {
        // An empty email short-circuits with (false, empty JsonObject) and makes no request. This
        // Observable has no subscribeOn, so it emits on the subscribing thread. A null email
        // throws NullPointerException from equals before any Observable is built.
        if (email.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        // retryWhen sits before map, so it sees only errors from the request itself; an exception
        // thrown while reading "success" or "all" goes straight to onErrorResumeNext without a
        // retry. subscribeOn at the end moves the subscription, and with it the request, onto the
        // io scheduler, so callers wanting results on another thread must add observeOn.
        return TMB_RestfulAdapter.getV10Interface()
            .JoinAndSendEmailCode(email, emailCode)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                // The response must carry a boolean "success". If the key is absent, get returns
                // null; the NullPointerException skips the retry and is turned by
                // onErrorResumeNext into (false, "Network Error"), because it is not an
                // HttpException.
                if (jsonObject.get("success").getAsBoolean()) {
                    // On success, second is the whole response, which callers cast back to
                    // JsonObject; on failure it is the String from "all", so callers must check
                    // first before casting.
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                // Request failures become a single (false, message) Pair instead of reaching the
                // subscriber's onError; the throwable is printed and logged at info level under
                // the tag TESTTEST first.
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Uses getV10Interface. This method does not compare password with rePassword; both are sent
     * as given.
     */
    public static Observable<Pair<Boolean, Object>> join(String emailCode, String email, String password, String rePassword, String name) throws Exception {
        // Any empty field, e.g. name "" with the rest filled, yields (false, empty JsonObject)
        // without a request. The checks run left to right and stop at the first empty one, so a
        // null argument throws NullPointerException unless an earlier argument is already "".
        if (emailCode.equals("") ||
            email.equals("") ||
            password.equals("") ||
            rePassword.equals("") ||
            name.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getV10Interface()
            .Join(emailCode, email, password, rePassword, name)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Forwards the caller-built params unchanged to JoinOAuth. Only null is rejected, so an empty
     * JsonObject passes the guard and is still sent.
     */
    public static Observable<Pair<Boolean, Object>> joinByOAuth(JsonObject params) throws Exception {
        if (params == null) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getV10Interface()
            .JoinOAuth(params)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());

    }

    /**
     * Uses getV10Interface with the email as its only argument; an empty email is rejected locally
     * with (false, empty JsonObject).
     */
    public static Observable<Pair<Boolean, Object>> resendEmail(String email) throws Exception {
        if (email.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getV10Interface()
            .ResendEmail(email)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Takes no arguments, so there is no guard: every subscription goes through to GetUserInfo,
     * and the full response is handed back on success.
     */
    public static Observable<Pair<Boolean, Object>> getUserInfo() throws Exception {
        return TMB_RestfulAdapter.getV10Interface()
            .GetUserInfo()
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Sends only the new name. On success, the caller receives the server's full response, not the
     * name it sent.
     */
    public static Observable<Pair<Boolean, Object>> modifyUserInfo(String name) throws Exception {
        if (name.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getV10Interface()
            .ModifyUserInfo(name)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * No arguments and no guard; the outcome rests entirely on the server's "success" field, and a
     * false value yields its "all" text as second.
     */
    public static Observable<Pair<Boolean, Object>> leaveMember() throws Exception {
        return TMB_RestfulAdapter.getV10Interface()
            .LeaveMember()
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Unlike the account methods above, this call goes through getInterface rather than
     * getV10Interface. Both email and name must be non-empty.
     */
    public static Observable<Pair<Boolean, Object>> findPassword(String email, String name) throws Exception {
        if (email.equals("") || name.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }
        return TMB_RestfulAdapter.getInterface()
            .FindPassword(email, name)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * All three strings must be non-empty; newPassword and newPasswordMatch are not compared here
     * and go to the server as given.
     */
    public static Observable<Pair<Boolean, Object>> changePassword(String currentPassword, String newPassword, String newPasswordMatch) throws Exception {
        if (currentPassword.equals("") || newPassword.equals("") || newPasswordMatch.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getInterface()
            .ChangePassword(currentPassword, newPassword, newPasswordMatch)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Only a null list is rejected. An empty list of parts passes the guard and is still sent to
     * UploadProfile.
     */
    public static Observable<Pair<Boolean, Object>> uploadProfile(List<MultipartBody.Part> params) throws Exception {
        if (params == null) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getInterface()
            .UploadProfile(params)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * No guard. On success, second is the whole response, not an extracted list; this class reads
     * nothing in it beyond "success".
     */
    public static Observable<Pair<Boolean, Object>> getTeamList() throws Exception {
        return TMB_RestfulAdapter.getInterface()
            .GetTeamList()
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Rejects only an empty name; it does not check for duplicates, so any refusal arrives through
     * "all" or through the HTTP error body read by getErrorMsg.
     */
    public static Observable<Pair<Boolean, Object>> createTeam(String name) throws Exception {
        if (name.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getInterface()
            .CreateTeam(name)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * teamKey is the only input and must be non-empty; the call goes through getInterface like the
     * other team methods.
     */
    public static Observable<Pair<Boolean, Object>> getTeamInfo(String teamKey) throws Exception {
        if (teamKey.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getInterface()
            .GetTeamInfo(teamKey)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Sends teamKey with two maps that hold only the settings not at their skip value: volume -1,
     * the strings null or "0", and trash 0. Example: volume 50, joinRule "0", domain null, push
     * "1", trash 2 gives volumeMap {volume=50} and serviceMap {flag_push="1", trash_option="2"}.
     */
    public static Observable<Pair<Boolean, Object>> ModifyTeamInfo(String teamKey, int volume, String joinRule, String domain, String push, int trash) throws Exception {
        if (teamKey.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        // Volume is kept in an Integer map apart from the String settings. Both maps are passed
        // even when empty, e.g. when every argument holds its skip value.
        Map<String, Integer> volumeMap = new HashMap<>();
        Map<String, String> serviceMap = new HashMap<>();

        // Only -1 skips volume, so 0 is a real value and is sent.
        if (volume != -1) {
            volumeMap.put("volume", volume);
        }
        // The null check comes first, so a null string is skipped without calling equals on it.
        if (joinRule != null && !joinRule.equals("0")) {
            serviceMap.put("join_rule", joinRule);
        }
        if (domain != null && !domain.equals("0")) {
            serviceMap.put("join_protect_domain", domain);
        }
        if (push != null && !push.equals("0")) {
            serviceMap.put("flag_push", push);
        }
        // For trash, 0 is the skip value, unlike volume; a non-zero int is sent as its decimal
        // string, e.g. 3 becomes "3" and -2 becomes "-2".
        if (trash != 0) {
            serviceMap.put("trash_option", trash + "");
        }
        return TMB_RestfulAdapter.getInterface()
            .ModifyTeamInfo(teamKey, volumeMap, serviceMap)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * An empty teamKey short-circuits with no request; otherwise the outcome of DeleteTeam is
     * reported only through the Pair, never as an error.
     */
    public static Observable<Pair<Boolean, Object>> deleteTeam(String teamKey) throws Exception {
        if (teamKey.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getInterface()
            .DeleteTeam(teamKey)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Same request path as the other team methods, but its error handler reports HTTP status codes
     * instead of reading the error body.
     */
    public static Observable<Pair<Boolean, Object>> findTeam(String name) throws Exception {
        if (name.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getInterface()
            .FindTeam(name)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                // Unlike getErrorMsg, this handler never reads the body. HTTP 403 and 404 become
                // the strings "403" and "404", so callers can branch on them; other HTTP codes and
                // non-HTTP errors give "Network Error". Example: a 404 response yields (false,
                // "404").
                String errorMsg = "Network Error";
                if (throwable instanceof HttpException) {
                    HttpException httpException = (HttpException) throwable;
                    int code = httpException.code();
                    if (code == 403) {
                        errorMsg = "403";
                    } else if (code == 404) {
                        errorMsg = "404";
                    }
                }
                return Observable.just(new Pair<>(false, errorMsg));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Sends teamKey alone to JoinTeam; an empty key is rejected locally with (false, empty
     * JsonObject).
     */
    public static Observable<Pair<Boolean, Object>> joinTeam(String teamKey) throws Exception {
        if (teamKey.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getInterface()
            .JoinTeam(teamKey)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Only teamKey is checked. memo is passed on as given, even when empty.
     */
    public static Observable<Pair<Boolean, Object>> joinTeamSendEmail(String teamKey, String memo) throws Exception {
        // memo may even be null without failing here, since it is only passed along and never
        // dereferenced in this class.
        if (teamKey.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getInterface()
            .JoinTeamSendEmail(teamKey, memo)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Only teamKey is required here. The two-argument overload below also sends teamMemberId.
     */
    public static Observable<Pair<Boolean, Object>> getTeamMemberList(String teamKey) throws Exception {
        if (teamKey.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        // Calls the one-argument GetTeamMemberList on getInterface. Which interface overload runs
        // is fixed at compile time by the argument count.
        return TMB_RestfulAdapter.getInterface()
            .GetTeamMemberList(teamKey)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Both teamKey and email must be non-empty; the email's format is not checked here.
     */
    public static Observable<Pair<Boolean, Object>> addTeamMember(String teamKey, String email) throws Exception {
        if (teamKey.equals("") || email.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getInterface()
            .AddTeamMember(teamKey, email)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * teamKey and teamMemberId must both be non-empty. This method and the next four share that
     * guard and differ only in the interface method they call.
     */
    public static Observable<Pair<Boolean, Object>> leaveTeamMember(String teamKey, String teamMemberId) throws Exception {
        if (teamKey.equals("") || teamMemberId.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getInterface()
            .LeaveTeamMember(teamKey, teamMemberId)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Overload of getTeamMemberList that also passes teamMemberId. Here both arguments must be
     * non-empty, while the one-argument version needs only teamKey.
     */
    public static Observable<Pair<Boolean, Object>> getTeamMemberList(String teamKey, String teamMemberId) throws Exception {
        if (teamKey.equals("") || teamMemberId.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        // Calls the two-argument GetTeamMemberList, passing teamMemberId through unchanged.
        return TMB_RestfulAdapter.getInterface()
            .GetTeamMemberList(teamKey, teamMemberId)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Nothing is removed locally. A true first only means the server returned "success" true, and
     * the full response is handed back.
     */
    public static Observable<Pair<Boolean, Object>> deleteTeamMember(String teamKey, String teamMemberId) throws Exception {
        if (teamKey.equals("") || teamMemberId.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getInterface()
            .DeleteTeamMember(teamKey, teamMemberId)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * This class keeps no record of earlier sends, so nothing here stops repeated calls for the
     * same member.
     */
    public static Observable<Pair<Boolean, Object>> reSendJoinMail(String teamKey, String teamMemberId) throws Exception {
        if (teamKey.equals("") || teamMemberId.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getInterface()
            .ReSendJoinMail(teamKey, teamMemberId)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Only "success" and "all" are read here; any other content of the response is left for the
     * caller to interpret from the JsonObject.
     */
    public static Observable<Pair<Boolean, Object>> waitMemberConfirm(String teamKey, String teamMemberId) throws Exception {
        if (teamKey.equals("") || teamMemberId.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getInterface()
            .WaitMemberConfirm(teamKey, teamMemberId)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Both email and token must be non-empty. The rejected result carries an empty JsonObject,
     * not a message string.
     */
    public static Observable<Pair<Boolean, Object>> tokenLogin(String email, String token) throws Exception {
        if (email.equals("") || token.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        // Goes through getV10Interface, unlike login, which uses getNewInterface.
        return TMB_RestfulAdapter.getV10Interface()
            .TokenLogin(email, token)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * No arguments and no guard. A failed check, whether from "success" false or from an HTTP
     * error, reaches the caller as (false, message) rather than as an error.
     */
    public static Observable<Pair<Boolean, Object>> checkToken() throws Exception {
        return TMB_RestfulAdapter.getV10Interface()
            .CheckToken()
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Sends nothing from this class. Any data the server returns is available only inside the
     * success JsonObject.
     */
    public static Observable<Pair<Boolean, Object>> refreshToken() throws Exception {
        return TMB_RestfulAdapter.getV10Interface()
            .RefreshToken()
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * The only method here that uses getNewInterface. Empty email or password returns (false,
     * empty JsonObject) without a request, which a caller can tell apart from a server refusal,
     * whose second is a String.
     */
    public static Observable<Pair<Boolean, Object>> login(String email, String password) throws Exception {
        if (email.equals("") || password.equals("")) {
            return Observable.just(new Pair<>(false, new JsonObject()));
        }

        return TMB_RestfulAdapter.getNewInterface()
            .Login(email, password)
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Uses getInterface and takes no arguments. Even a failed logout completes normally with first
     * false, so callers must branch on first.
     */
    public static Observable<Pair<Boolean, Object>> logout() throws Exception {
        return TMB_RestfulAdapter.getInterface()
            .Logout()
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                if (jsonObject.get("success").getAsBoolean()) {
                    return new Pair<Boolean, Object>(true, jsonObject);
                } else {
                    return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }


    /**
     * Fetches with no arguments through getInterface. On success the full response is handed back,
     * and its content is parsed by the caller.
     */
    public static Observable<Pair<Boolean, Object>> getHomeData() throws Exception {
        return TMB_RestfulAdapter.getInterface()
            .GetHomeData()
            .retryWhen(new RetryWithDelay(2, 1000))
            .map(jsonObject -> {
                    if (jsonObject.get("success").getAsBoolean()) {
                        return new Pair<Boolean, Object>(true, jsonObject);
                    } else {
                        return new Pair<Boolean, Object>(false, jsonObject.get("all").getAsString());
                    }
            })
            .onErrorResumeNext(throwable -> {
                throwable.printStackTrace();
                Log.i("TESTTEST", throwable.toString());
                return Observable.just(new Pair<>(false, getErrorMsg(throwable)));
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Returns the text after the last dot, lowercased with the default locale. Example:
     * "Report.Final.PDF" gives "pdf". A name with no dot gives the whole name lowercased, because
     * lastIndexOf returns -1 and the substring starts at 0; a name ending in a dot gives an empty
     * string.
     */
    private static String getExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
    }

    /**
     * Parses a byte count and formats it in one unit: below 1048576 bytes as whole KB, below
     * 1073741824 as MB with two decimals, otherwise as GB with two decimals. A non-numeric string
     * throws NumberFormatException from Float.parseFloat, and a null one throws
     * NullPointerException.
     */
    private static String sizeConverter(String strSize) {
        String result;
        Float size = Float.parseFloat(strSize);
        if (size < 1024 * 1024) { // KB 이하
            result = size / 1024 + "KB";
            // %.0f rounds to a whole number, so 2048 gives "2KB" and 1500, which is about 1.46 KB,
            // gives "1KB".
            result = String.format("%.0fKB", size / 1024);
        } else if (size < 1024 * 1024 * 1024) { // MB 이하
            result = size / 1024 / 1024 + "MB";
            // Example: 1572864 bytes is exactly 1.5 MB and prints as "1.50MB". String.format uses
            // the default locale, so the decimal separator can be a comma.
            result = String.format("%.2fMB", size / 1024 / 1024);
        } else { // GB 이상
            result = size / 1024 / 1024 / 1024 + "GB";
            // Example: 3221225472 bytes prints as "3.00GB". There is no larger unit, so
            // 1099511627776 bytes prints as "1024.00GB".
            result = String.format("%.2fGB", size / 1024 / 1024/ 1024);
        }
        return result;
    }
}
