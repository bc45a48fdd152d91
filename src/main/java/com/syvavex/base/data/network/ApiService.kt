package com.syvavex.base.data.network

import com.syvavex.base.data.model.ForumListRequest
import com.syvavex.base.data.model.GameConfigResponse
import com.syvavex.base.data.model.ReplyList
import com.syvavex.base.data.model.TopicList
import com.syvavex.base.data.model.SendCodeResponce
import com.syvavex.base.data.model.changeLogin.ChangeLoginRequest
import com.syvavex.base.data.model.changeLogin.ChangeLoginResponse
import com.syvavex.base.data.model.fullSignUp.FullSignUpResponse
import com.syvavex.base.data.model.checkName.CheckNameRequest
import com.syvavex.base.data.model.checkName.CheckNameResponse
import com.syvavex.base.data.model.login.LoginRequest
import com.syvavex.base.data.model.login.LoginResponse
import com.syvavex.base.data.model.mode.ModeRequest
import com.syvavex.base.data.model.mode.ModeResponse
import com.syvavex.base.data.model.registration.RegistrationRequest
import com.syvavex.base.data.model.registration.RegistrationResponse
import com.google.gson.JsonObject
import com.syvavex.base.data.network.interactors.AccountInteractor
import com.syvavex.base.data.network.interactors.TournamentsInteractor
import com.syvavex.base.data.model.tournament.TournamentRequest
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import com.syvavex.base.data.model.graphicalReport.ResponseGraphicalReport
import com.syvavex.base.data.model.ladderInfo.LadderInfoResponse
import com.syvavex.base.data.model.points.LadderPoints
import com.syvavex.base.data.model.search.SearchPlayerResult
import com.syvavex.base.ladder.model.Ladder
import com.syvavex.base.ladder.model.LadderPlayerInfo
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Every command goes to the one API script as a JSON body; its `do` field selects the command.
 */
interface ApiService {
    @POST(API)
    fun login(@Body request: LoginRequest): Call<LoginResponse>

    @POST(API)
    fun registration(@Body request: RegistrationRequest): Call<RegistrationResponse>

    @POST(API)
    fun checkName(@Body request: CheckNameRequest): Call<CheckNameResponse>

    @POST(API)
    fun gameConfig(@Body request: Map<String, String>): Call<GameConfigResponse>

    @POST(API)
    fun mode(@Body request: ModeRequest): Call<ModeResponse>

    @POST(API)
    fun signupConfirmation(@Body request: RegistrationRequest): Call<SendCodeResponce>

    @POST(API)
    fun changeLogin(@Body request: ChangeLoginRequest): Call<ChangeLoginResponse>

    @Multipart
    @POST(API)
    fun contactUs(@Part parts: List<MultipartBody.Part>): Call<LoginResponse>

    @POST(API)
    fun fullSignUp(@Body request: Map<String, String>): Call<FullSignUpResponse>

    @POST(API)
    fun forumTopics(@Body request: ForumListRequest): Call<TopicList>

    @POST(API)
    fun forumReplies(@Body request: ForumListRequest): Call<ReplyList>

    @POST(API)
    fun forumPost(@Body request: ForumListRequest): Call<ChangeLoginResponse>

    @POST(API)
    fun account(@Body request: JsonObject): Call<ChangeLoginResponse>

    @POST(API)
    fun statement(@Body request: JsonObject): Call<AccountInteractor.StatementResponse>

    @POST(API)
    fun sign(@Body request: JsonObject): Call<LoginResponse>

    @POST(API)
    fun ladderRank(@Body request: Map<String, String?>): Call<LadderInfoResponse>

    @POST(API)
    fun standings(@Body request: Map<String, String>): Call<ResponseBody>

    @POST(API)
    fun ladder(@Body request: Map<String, String?>): Call<Ladder>

    @POST(API)
    fun ladderPlayer(@Body request: Map<String, String?>): Call<LadderPlayerInfo>

    @POST(API)
    fun ladderPoints(@Body request: Map<String, String?>): Call<LadderPoints>

    @POST(API)
    fun graphicalReport(@Body request: Map<String, String?>): Call<ResponseGraphicalReport>

    @POST(API)
    fun searchPlayer(@Body request: Map<String, String?>): Call<SearchPlayerResult>

    @POST(API)
    fun tourneys(@Body request: TournamentRequest): Call<TournamentsInteractor.TournamentsResponse>

    @POST(API)
    fun tourneyDetails(@Body request: Map<String, String>): Call<ResponseBody>

    companion object {
        const val API = "cgi-bin/api.plx"
    }
}
