/*
 * Declares the server's HTTP endpoints as a Retrofit service, and each method maps to one request
 * relative to the client's base URL. Every method returns an RxJava Observable that emits the
 * response parsed as a Gson JsonObject. Methods marked FormUrlEncoded send their Field and
 * FieldMap arguments as a form body. Path arguments are substituted into the URL template.
 */
package io.lanrilix.tm.browser.network;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

import rx.Observable;

public interface TMB_Interface {
    /**
     * "./" resolves to the base URL itself.
     */
    @GET("./")
    Observable<JsonObject> GetHomeData();

    @POST("auth/login")
    @FormUrlEncoded
    Observable<JsonObject> Login(@Field("email") String email, @Field("password") String password);

    @POST("user/repassword")
    @FormUrlEncoded
    Observable<JsonObject> FindPassword(@Field("email") String email, @Field("name") String name);

    /**
     * The same path as JoinAndSendEmailCode, but PUT completes registration with the email code
     * and passwords, while POST sends only the email and code.
     */
    @PUT("user/join")
    @FormUrlEncoded
    Observable<JsonObject> Join(@Field("email_code") String emailCode, @Field("email") String email, @Field("password") String password, @Field("repassword") String rePassword, @Field("name") String name);
    @POST("user/join")
    @FormUrlEncoded
    Observable<JsonObject> JoinAndSendEmailCode(@Field("email") String email, @Field("email_code") String emailCode);

    /**
     * The JsonObject is sent as the raw request body through the client's converter, not as form
     * fields.
     */
    @POST("oauth")
    Observable<JsonObject> JoinOAuth(@Body JsonObject oauthInfo);

    /**
     * Each list element becomes one part of a multipart request.
     */
    @Multipart
    @PUT("user/profile")
    Observable<JsonObject> UploadProfile(@Part List<MultipartBody.Part> files);

    @DELETE("user")
    Observable<JsonObject> LeaveMember();

    @PUT("user/password")
    @FormUrlEncoded
    Observable<JsonObject> ChangePassword(@Field("current_password") String currentPassword, @Field("new_password") String newPassword, @Field("new_password_match") String newPasswordMatch);

    @POST("user/join/resend")
    @FormUrlEncoded
    Observable<JsonObject> ResendEmail(@Field("email") String email);

    @GET("user")
    Observable<JsonObject> GetUserInfo();

    @PUT("user")
    @FormUrlEncoded
    Observable<JsonObject> ModifyUserInfo(@Field("name") String name);

    // team part
    @GET("team")
    Observable<JsonObject> GetTeamList();

    @POST("team")
    @FormUrlEncoded
    Observable<JsonObject> CreateTeam(@Field("name") String name);

    @GET("team/{team_id}")
    Observable<JsonObject> GetTeamInfo(@Path("team_id") String teamId);

    @DELETE("team/{team_id}")
    Observable<JsonObject> DeleteTeam(@Path("team_id") String teamId);

    /**
     * Both maps are added to the same form body, so entries from volumeMap and body are sent
     * together.
     */
    @PUT("team/{team_id}")
    @FormUrlEncoded
    Observable<JsonObject> ModifyTeamInfo(@Path("team_id") String team_id, @FieldMap Map<String, Integer> volumeMap, @FieldMap Map<String, String> body);

    /**
     * Overloaded by path depth: this form omits the member id segment.
     */
    @GET("team/member/{team_id}")
    Observable<JsonObject> GetTeamMemberList(@Path("team_id") String teamId);

    @GET("team/member/{team_id}/{team_member_id}")
    Observable<JsonObject> GetTeamMemberList(@Path("team_id") String teamId, @Path(value = "team_member_id") String teamMemberId);

    @PUT("team/member/{team_id}")
    @FormUrlEncoded
    Observable<JsonObject> WaitMemberConfirm(@Path("team_id") String teamId, @Field("team_member_id") String teamMemberId);

    @POST("team/member/{team_id}")
    @FormUrlEncoded
    Observable<JsonObject> AddTeamMember(@Path(value = "team_id") String teamId, @Field("email") String email);

    @POST("team/member/{team_id}/{team_member_id}")
    Observable<JsonObject> ReSendJoinMail(@Path(value = "team_id") String teamId, @Path(value = "team_member_id") String team_member_id);

    @POST("team/join")
    @FormUrlEncoded
    Observable<JsonObject> FindTeam(@Field("name") String name);

// Member Join
    @POST("team/join/{team_id}")
    Observable<JsonObject> JoinTeam(@Path("team_id") String team_id);

    @POST("team/join/{team_id}/request")
    @FormUrlEncoded
    Observable<JsonObject> JoinTeamSendEmail(@Path("team_id") String team_id, @Field("memo") String memo);

    /**
     * Retrofit's DELETE annotation permits no body, so the generic HTTP annotation is used to send
     * the member id as a form field.
     */
    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "team/member/{team_id}", hasBody = true)
    Observable<JsonObject> LeaveTeamMember(@Path(value = "team_id") String teamId, @Field("team_member_id") String team_member_id);

    /**
     * Unlike LeaveTeamMember on the same base path, the member id travels in the URL and no body
     * is sent.
     */
    @DELETE("team/member/{team_id}/{team_member_id}")
    Observable<JsonObject> DeleteTeamMember(@Path(value = "team_id") String teamId, @Path(value = "team_member_id") String team_member_id);

    /**
     * The token parameter is sent under the form field name "password".
     */
    @FormUrlEncoded
    @POST("auth/token")
    Observable<JsonObject> TokenLogin(@Field("email") String email, @Field("password") String token);

    /**
     * Only this overload sets the Authorization header explicitly, and the caller supplies its
     * full value.
     */
    @GET("auth/resource")
    Observable<JsonObject> CheckToken(@Header("Authorization") String token);
    @GET("auth/resource")
    Observable<JsonObject> CheckToken();

    @GET("auth/logout")
    Observable<JsonObject> Logout();

    @GET("auth/refresh")
    Observable<JsonObject> RefreshToken();
}
