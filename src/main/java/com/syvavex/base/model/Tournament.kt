/*
 * Models one tournament: general info, the list of participants and, depending on pairing type, a
 * bracket or round-robin table, built from a parsed JSON response or from one of two data objects.
 * Construction or updateWithJson fills the fields in a set order: general info first, since it
 * sets the pairing type; then participants; then the grid, which looks participants up by name or
 * user id in the list just parsed. Display helpers turn the stored times, fee and prizes into text
 * through app string resources, so they need the running BaseApplication instance. One pair of
 * shared date formats in the companion object parses server times and prints local ones.
 */
package com.syvavex.base.model

import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.data.model.tournament.TournamentData
import com.syvavex.base.ladder.model.Tourneys
import com.sebbia.utils.Log
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Tournament : Serializable, Comparable<Tournament?> {
    enum class Status(private val serverVal: Char) {
        PENDING('P'), STARTED('S'), FINISHED('F');

        companion object {
            /**
             * Linear scan over the values; an unknown character gives null, which later makes
             * startsIn fall through and makes compareTo place the tournament last.
             */
            fun fromServerVal(serverVal: Char): Status? {
                for (o in values()) {
                    if (o.serverVal == serverVal) return o
                }
                return null
            }
        }
    }

    /**
     * serverVal is the integer sent by the server and title is a string resource id for display.
     */
    enum class PairingType(val serverVal: Int, val title: Int) {
        SINGLE_ELIMINATION(1, R.string.tournaments_single_elim),
        DOUBLE_ELIMINATION(2, R.string.tournaments_double_elim),
        SWISS(3, R.string.tournaments_swiss),
        ROUND_ROBIN(4, R.string.tournaments_round_robin);

        companion object {
            fun fromServerVal(serverVal: Int): PairingType? {
                for (pairingType in values()) if (pairingType.serverVal == serverVal) return pairingType
                return null
            }
        }
    }

    var startTime: Date? = null

    // finishTime is set only when the tournament is finished, so a non-null finishTime
    // is checked first and means the tournament is finished
    var finishTime: Date? = null

    /**
     * The grid classes are inner, so each holds a reference to its Tournament; they need it for
     * getParticipant, and serializing a grid also serializes that Tournament.
     */
    abstract inner class TournamentGrid : Serializable {
        private val serialVersionUID = 1L
    }

    /**
     * jsonArr is an array of levels, each an array of match objects whose "0", "1" and "W" keys
     * hold participant names or null.
     */
    inner class SingleElimGrid(jsonArr: JSONArray) : TournamentGrid() {
        private val serialVersionUID = 1L
        private val matches = ArrayList<ArrayList<Match>>()
        /**
         * Each name is resolved with getParticipant, so a name missing from participants leaves a
         * null slot, and "bye" gives a fresh placeholder.
         */
        private fun matchFromJson(obj: JSONObject): Match {
            val firstParticipant = if (!obj.isNull("0")) getParticipant(obj.getString("0")) else null
            val secondParticipant = if (!obj.isNull("1")) getParticipant(obj.getString("1")) else null
            val winner = if (!obj.isNull("W")) getParticipant(obj.getString("W")) else null
            return Match(firstParticipant, secondParticipant, winner)
        }

        val levelsCount: Int
            get() = matches.size

        /**
         * level runs from 0 to levelsCount - 1; any other value throws IndexOutOfBoundsException.
         */
        fun getMatches(level: Int): List<Match> {
            return matches[level]
        }

        init {
            for (i in 0 until jsonArr.length()) {
                val level = ArrayList<Match>()
                val matchesArray = jsonArr.getJSONArray(i)
                for (j in 0 until matchesArray.length()) {
                    val jsonMatch = matchesArray.getJSONObject(j)
                    level.add(matchFromJson(jsonMatch))
                }
                matches.add(level)
            }
        }

        /**
         * Builds a two-level grid from a single final match: level 0 holds that match and level 1
         * a one-player match whose first participant and winner are the final's winner, with null
         * when the final has no winner. The delegated call to the primary constructor starts from
         * an empty array, so matches is empty before these two levels are added.
         */
        constructor(obj: JSONObject) : this(JSONArray()) {
            var level = ArrayList<Match>()
            val finalMatch = matchFromJson(obj)
            level.add(finalMatch)
            matches.add(level)
            level = ArrayList()
            level.add(Match(finalMatch.winner, null, finalMatch.winner))
            matches.add(level)
        }
    }

    /**
     * Each of the three JSON keys is required; a missing one throws JSONException out of the
     * constructor. The FINAL object goes through the single-match constructor, so finalsBracket
     * always has two levels.
     */
    inner class DoubleElimGrid(json: JSONObject) : TournamentGrid() {
        private val serialVersionUID = 1L
        val winnersBracket: SingleElimGrid
        val losersBracket: SingleElimGrid
        val finalsBracket: SingleElimGrid

        init {
            winnersBracket = SingleElimGrid(json.getJSONArray("WINNERS"))
            losersBracket = SingleElimGrid(json.getJSONArray("LOSERS"))
            finalsBracket = SingleElimGrid(json.getJSONObject("FINAL"))
        }
    }

    /**
     * Rows and columns of grid, and the slots of scores, follow the order of the participants list
     * passed in, which is copied so later changes to the source do not shift indices.
     */
    inner class RoundRobinGrid(participants: List<Participant>) : TournamentGrid() {
        private val serialVersionUID = 5871899650402143399L
        val participants: ArrayList<Participant>
        /**
         * grid[i][j] holds the value the server gives for participant i against participant j;
         * pairs with no entry stay null.
         */
        val grid: Array<Array<Int?>?>
        val scores: Array<Int?>

        /**
         * Example: participants [A with id 1, B with id 2] and RIVALS {"2": {"Score": 3,
         * "Opponents": {"1": 1}}} set scores[1] = 3 and grid[1][0] = 1. Keys are parsed with
         * toLong, so a non-numeric key throws NumberFormatException.
         */
        @Throws(JSONException::class)
        fun parseJSON(json: JSONObject) {
            val rivals = json.getJSONObject("RIVALS")
            val myKeys: Iterator<String> = rivals.keys()

            // Iterate over rivals
            while (myKeys.hasNext()) {
                val keyString = myKeys.next()
                // If no participant has this id, pIndex ends equal to the list size and the array
                // write below throws ArrayIndexOutOfBoundsException; opponentIndex behaves the
                // same way.
                var pIndex = 0

                // Looking for participant index
                for (p in participants) {
                    if (p.userId == keyString.toLong()) break
                    pIndex++
                }
                scores[pIndex] = rivals.getJSONObject(keyString).getInt("Score")
                val opponents = rivals.getJSONObject(keyString).getJSONObject("Opponents")
                val oppKeys: Iterator<String> = opponents.keys()
                while (oppKeys.hasNext()) {
                    val index = oppKeys.next()
                    var opponentIndex = 0

                    // Looking for opponent index
                    for (p in this.participants) {
                        if (p.userId == index.toLong()) break
                        opponentIndex++
                    }
                    grid[pIndex]!![opponentIndex] = opponents.getInt(index)
                }
            }
        }

        init {
            this.participants = ArrayList(participants)
            val size = participants.size
            grid = arrayOfNulls(size)
            for (i in 0 until size) {
                grid[i] = arrayOfNulls(participants.size)
            }
            scores = arrayOfNulls(participants.size)
        }
    }

    /**
     * host and port are defaults set by the data constructors and overwritten when the source
     * supplies its own values.
     */
    private var host: String? = null
    private var port = 0
    private var tourneyId: Long = 0
    private var name: String? = null
    private var description: String? = null
    private var timeControl: String? = null
    private var tournamentDirectorId: Long = 0
    private var entryFee = 0
    /**
     * Prize amounts are kept at scale 2 once they pass through parseGeneralInfo or the
     * TournamentData constructor.
     */
    private var extraBonus: BigDecimal? = null
    private var firstPrizeValue: BigDecimal? = null
    private var secondPrizeValue: BigDecimal? = null
    var participants = ArrayList<Participant>()
    private var pairingType: PairingType? = null
    private var status: Status? = null
    private var tournamentDirectorName: String? = null
    private var grid: TournamentGrid? = null
    private var mobileName: String? = null

    /**
     * The checks run in order: a finish time wins, then a future start gives a countdown, then the
     * status picks a fixed text. A start in the past together with a FINISHED or null status
     * returns the empty string, and so does any exception thrown while building the text.
     */
    val startsIn: String
        get() {
            try {
                val currentTime = Date()
                if (finishTime != null) {
                    return getString(R.string.tournaments_status_finished)
                }
                if (startTime != null && startTime!!.after(currentTime)) {
                    val secs = secondsUntilStart
                    // Example: secs = 3725 gives days 0, hours 1, minutes 2, seconds 5, so the
                    // text is "1", the hour suffix, ":02", the minute suffix, ":05". secs = 93784
                    // gives days 1, and only the day count is shown.
                    val days = secs / 3600 / 24
                    val secondsOfDay = secs - days * 3600 * 24
                    val hours = secondsOfDay / 3600
                    val secondsOfHour = secondsOfDay - hours * 3600
                    val minutes = secondsOfHour / 60
                    val seconds = secondsOfHour - minutes * 60
                    var str: String
                    if (days > 0) {
                        str = days.toString() + " " + getString(if (days == 1) R.string.day else R.string.days)
                    } else {
                        val sb = StringBuilder()
                        if (hours > 0) {
                            sb.append(hours)
                            sb.append(getString(if (hours == 1) R.string.hour_short else R.string.hours_short))
                            sb.append(':')
                        }
                        if (minutes < 10) {
                            sb.append('0')
                        }
                        sb.append(minutes)
                        sb.append(getString(R.string.minutes_short))
                        sb.append(':')
                        if (seconds < 10) {
                            sb.append('0')
                        }
                        sb.append(seconds)
                        str = sb.toString()
                    }
                    return str
                } else if (status === Status.PENDING) {
                    return getString(R.string.tournaments_status_pending_time_unknown)
                } else if (status === Status.STARTED) {
                    return getString(R.string.tournaments_status_in_progress)
                }
            } catch (e: Exception) {
                if (Log.LOG_ENABLED) {
                    Log.w("Cannot print time: $startTime")
                    e.printStackTrace()
                }
            }
            return ""
        }

    /**
     * Order matters: parseGeneralInfo sets pairingType, which parseTournamentGrid switches on, and
     * parseParticipants must run before the grid so the name and id lookups find the new
     * participants.
     */
    @Throws(JSONException::class)
    fun updateWithJson(json: JSONObject) {

        // Whether to update with an object that contains a "TOURNEY" section
        if (json.has("TOURNEY")) {
            val gen = json.getJSONObject("TOURNEY")
            parseGeneralInfo(gen)
            val comp = json.getJSONArray("COMPETITORS")
            parseParticipants(comp)
            // Grid errors are only logged, so the general info and participants still update, and
            // grid keeps its previous value.
            try {
                parseTournamentGrid(json)
            } catch (ex: Exception) {
                Log.e("Cannot parse tournament grid")
                ex.printStackTrace()
            }
        } else {
            // Without a "TOURNEY" section the object is read as general info only, and
            // participants and grid are left unchanged.
            parseGeneralInfo(json)
        }
    }

    // "bye" always yields a new placeholder participant
    private fun getParticipant(name: String): Participant? {
        if (name.equals("bye", ignoreCase = true)) {
            return Participant()
        }
        // The first participant with an equal name is returned; an unknown name gives null.
        for (participant in participants) {
            if (participant.name == name) return participant
        }
        return null
    }

    fun getString(resId: Int): String {
        return BaseApplication.getInstance().getString(resId)
    }

    /**
     * Several fields are set twice: the first pass copies the raw values, and the second pass
     * replaces start and finish times, status, pairing type and prize amounts with parsed or
     * rounded forms. A start-time ParseException in the first pass is only printed, but a parse
     * failure in the second pass becomes a JSONException.
     */
    constructor(tourneys: TournamentData) {
        try {
            startTime = timeStringToDate(tourneys.startTime ?: "")
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        name = tourneys.name
        description = tourneys.description
        timeControl = tourneys.timeControl
        tournamentDirectorId = tourneys.director ?: 0
        tourneyId = tourneys.tourneyID ?: 0
        entryFee = tourneys.entryFee ?: 0
        extraBonus = tourneys.extraBonus
        firstPrizeValue = tourneys.firstPrizeAmt
        secondPrizeValue = tourneys.secondPrizeAmt

        //TODO set standard value below?
        host = "203.0.113.10"
        port = 15048
        // Only the first character of the status text is used, looked up by Status.fromServerVal.
        status = tourneys.status?.let { Status.fromServerVal(it[0]) }
        mobileName = tourneys.mobileName

        // Format time control
        val regex = "^([0-9]+(?:\\.[0-9]*)?)/([0-9]+(?:\\.[0-9]*)?)/(.*)$"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(timeControl)
        // The result of find() is not checked, so a time control that does not match the pattern
        // makes group() throw IllegalStateException. Example: "30/5/0" gives groups "30", "5" and
        // "0", and the "0" is then blanked.
        matcher.find()
        var seconds = matcher.group(3)
        if (seconds == "0") seconds = ""
        timeControl = String.format(BaseApplication.getInstance()
                .getString(R.string.tournament_time_control_pattern_with_sec),
                matcher.group(1), matcher.group(2), seconds)
        try {
            if (tourneys.startTime != null) startTime = dateFormat?.parse(tourneys.startTime)
            if (tourneys.finishTime != null) finishTime = dateFormat?.parse(tourneys.finishTime)
        } catch (e: Exception) {
            throw JSONException(e.toString())
        }
        pairingType = PairingType.fromServerVal(tourneys.pairingType ?: 0)
        tournamentDirectorId = tourneys.director ?: 0
        if (tourneys.directorName != null) {
            tournamentDirectorName = tourneys.directorName
        }
        tourneyId = tourneys.tourneyID ?: 0
        entryFee = tourneys.entryFee ?: 0

        // Example: 10.005 becomes 10.01 with UP, while the second prize uses DOWN, so 10.009
        // becomes 10.00.
        extraBonus = tourneys.extraBonus?.setScale(2, RoundingMode.UP)
        firstPrizeValue = tourneys.firstPrizeAmt?.setScale(2, RoundingMode.UP)
        secondPrizeValue = tourneys.secondPrizeAmt?.setScale(2, RoundingMode.DOWN)
        if (tourneys.host != null) {
            host = tourneys.host
        }
        if (tourneys.port != null) {
            port = tourneys.port ?: 0
        }
    }

    /**
     * Copies raw values only: no time-control formatting, no prize rounding, and status, pairing
     * type and finish time stay null.
     */
    constructor(tourneys: Tourneys) {
        try {
            startTime = timeStringToDate(tourneys.StartTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        name = tourneys.Name
        description = tourneys.Description
        timeControl = tourneys.TimeControl
        tournamentDirectorId = tourneys.Director
        tourneyId = tourneys.TourneyID
        entryFee = tourneys.EntryFee
        extraBonus = tourneys.ExtraBonus
        firstPrizeValue = tourneys.FirstPrizeAmt
        secondPrizeValue = tourneys.SecondPrizeAmt
        //TODO set standard value below?
        host = "203.0.113.10"
        port = 15048
    }

    /**
     * Only the id is set; every other field keeps its default until updateWithJson is called.
     */
    constructor(tourneyId: Long) {
        this.tourneyId = tourneyId
    }

    constructor(newHost: String?, newPort: Int) {
        host = newHost
        port = newPort
    }

    /**
     * Runs the same path as updateWithJson, so a JSON object without "TOURNEY" yields a tournament
     * with no participants and no grid.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) {
        updateWithJson(json)
    }

    /**
     * Keys read with getString, getInt or getLong are required and throw JSONException when
     * missing; MobileName, DirectorName, StartTime, FinishTime, Host and Port are optional and
     * keep their previous values when absent.
     */
    @Throws(JSONException::class)
    private fun parseGeneralInfo(obj: JSONObject) {
        // An empty status string throws StringIndexOutOfBoundsException here, and an unknown first
        // character sets status to null.
        status = Status.fromServerVal(obj.getString("Status")[0])
        name = obj.getString("Name")
        if (!obj.isNull("MobileName")) {
            mobileName = obj.getString("MobileName")
        }
        description = obj.getString("Description")
        timeControl = obj.getString("TimeControl")

        // Formatting time control
        val regex = "^([0-9]+(?:\\.[0-9]*)?)/([0-9]+(?:\\.[0-9]*)?)/(.*)$"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(timeControl)
        matcher.find()
        var seconds = matcher.group(3)
        if (seconds == "0") seconds = ""
        timeControl = String.format(BaseApplication.getInstance()
                .getString(R.string.tournament_time_control_pattern_with_sec),
                matcher.group(1), matcher.group(2), seconds)
        try {
            if (!obj.isNull("StartTime")) startTime = dateFormat?.parse(obj.getString("StartTime"))
            if (!obj.isNull("FinishTime")) finishTime = dateFormat?.parse(obj.getString("FinishTime"))
        } catch (e: Exception) {
            throw JSONException(e.toString())
        }
        pairingType = PairingType.fromServerVal(obj.getInt("PairingType"))
        tournamentDirectorId = obj.getLong("Director")
        if (!obj.isNull("DirectorName")) {
            tournamentDirectorName = obj.getString("DirectorName")
        }
        tourneyId = obj.getLong("TourneyID")
        entryFee = obj.getInt("EntryFee")

        // Amounts are read as strings and passed to BigDecimal, so text that is not a number
        // throws NumberFormatException, which is not a JSONException.
        extraBonus = BigDecimal(obj.getString("ExtraBonus")).setScale(2, RoundingMode.UP)
        firstPrizeValue = BigDecimal(obj.getString("FirstPrizeAmt")).setScale(2, RoundingMode.UP)
        secondPrizeValue = BigDecimal(obj.getString("SecondPrizeAmt")).setScale(2, RoundingMode.DOWN)
        if (obj.has("Host")) {
            host = obj.getString("Host")
        }
        if (obj.has("Port")) {
            port = obj.getInt("Port")
        }
    }

    /**
     * Each competitor is an array in the order Participant(JSONArray) reads: name, rating, user
     * id.
     */
    @Throws(JSONException::class)
    private fun parseParticipants(obj: JSONArray) {
        val parsed = ArrayList<Participant>()
        for (i in 0 until obj.length()) {
            val participant = obj.getJSONArray(i)
            parsed.add(Participant(participant))
        }
        // The list is replaced, not mutated, so views from readOnlyParticipants taken earlier keep the
        // old list.
        participants = parsed
    }

    @Throws(JSONException::class)
    private fun parseTournamentGrid(obj: JSONObject) {
        // Parsing Winners
        if (pairingType == PairingType.SINGLE_ELIMINATION) {
            // Single elimination reads only the WINNERS array; Swiss or an unknown pairing type
            // leaves grid unchanged.
            grid = SingleElimGrid(obj.getJSONArray("WINNERS"))
        } else if (pairingType == PairingType.DOUBLE_ELIMINATION) {
            grid = DoubleElimGrid(obj)
        } else if (pairingType == PairingType.ROUND_ROBIN) {
            // Uses the participants list set by parseParticipants just before, so grid indices
            // match that order.
            val roundRobinGrid = RoundRobinGrid(readOnlyParticipants)
            roundRobinGrid.parseJSON(obj)
            grid = roundRobinGrid
        }
    }

    val entryFeeInString: String
        get() {
            return String.format(getString(R.string.tournaments_entry_fee_d), entryFee)
        }
    /**
     * Returns the empty string when there is no start time.
     */
    val startTimeInString: String
        get() {
            val str = if (outputFormat == null || startTime == null) null else outputFormat!!.format(startTime)
            return str ?: ""
        }

    /**
     * Example: a start 90,500 ms ahead gives 90; a past start gives a negative number, and a
     * missing start gives 0.
     */
    val secondsUntilStart: Int
        get() {
            val currentTime = Date()
            return if (startTime == null) 0 else ((startTime!!.time - currentTime.time) / 1000).toInt()
        }

    /**
     * hashCode uses only the name, which stays consistent with equals because equal participants
     * always have equal names.
     */
    class Participant : Serializable {
        val name: String?
        val rating: Int
        val userId: Long

        // bye
        constructor() {
            // Rating 0 and user id -1 mark the placeholder; getParticipantId therefore returns -1
            // for a bye slot and 0 for an empty one.
            name = "bye"
            rating = 0
            userId = -1
        }

        @Throws(JSONException::class)
        constructor(json: JSONArray) {
            name = json.getString(0)
            rating = json.getInt(1)
            userId = json.getLong(2)
        }

        override fun toString(): String {
            return name!!
        }

        companion object {
            private const val serialVersionUID = 1L
        }

        override fun hashCode(): Int {
            val prime = 31
            var result = 1
            result = prime * result + (name?.hashCode() ?: 0)
            return result
        }

        /**
         * Two "bye" participants are never equal unless they are the same instance, so byes do not
         * match each other in list lookups.
         */
        override fun equals(obj: Any?): Boolean {
            if (this === obj) return true
            if (obj == null) return false
            if (javaClass != obj.javaClass) return false
            val other = obj as Participant
            if (name == null) {
                if (other.name != null) return false
            } else if (name != other.name) return false
            else if (name == "bye") return false
            return true
        }
    }

    /**
     * Slots are empty when the server sends null or an unknown name; winner is null until the
     * match is decided.
     */
    class Match(
            private val firstParticipant: Participant?,
            private val secondParticipant: Participant?,
            val winner: Participant?
    ) : Serializable {
        fun getParticipant(index: Int): Participant? {
            if (index < 0 || index > 1) throw IndexOutOfBoundsException("Invalid index: $index")
            return if (index == 0) firstParticipant else secondParticipant
        }

        fun getParticipantId(index: Int): Long {
            val p = getParticipant(index)
            return p?.userId ?: 0
        }

        // returns null if there is no winner
        val looser: Participant?
            get() {
                if (winner == null) return null
                // Compares by identity, which works because the grid hands out the same
                // Participant instances from the list; when the winner is neither player, the
                // first participant is returned.
                return if (firstParticipant === winner) secondParticipant else firstParticipant
            }

        /**
         * An empty slot prints as "null".
         */
        override fun toString(): String {
            return firstParticipant.toString() + " vs. " + secondParticipant
        }

        companion object {
            private const val serialVersionUID = 1L
        }
    }

    /**
     * Parses with the shared companion format, so a string that does not follow it throws
     * ParseException.
     */
    @Throws(ParseException::class)
    fun timeStringToDate(timeString: String): Date? {
        return dateFormat?.parse(timeString)
    }

    fun getTourneyId(): Long {
        return tourneyId
    }

    fun getHost(): String? {
        return host
    }

    fun getPort(): Int {
        return port
    }

    fun getGrid(): TournamentGrid? {
        return grid
    }

    fun getName(): String? {
        return name
    }

    fun getDescription(): String? {
        return description
    }

    fun getTimeControl(): String? {
        return timeControl
    }

    fun getTournamentDirectorId(): Long {
        return tournamentDirectorId
    }

    fun getEntryFee(): Int {
        return entryFee
    }

    fun getExtraBonus(): BigDecimal? {
        return extraBonus
    }

    fun getFirstPrizeValue(): BigDecimal? {
        return firstPrizeValue
    }

    fun getSecondPrizeValue(): BigDecimal? {
        return secondPrizeValue
    }

    fun getPairingType(): PairingType? {
        return pairingType
    }

    fun getStatus(): Status? {
        return status
    }

    fun getTournamentDirectorName(): String? {
        return tournamentDirectorName
    }

    fun getMobileName(): String? {
        return mobileName
    }

    /**
     * Equal statuses order FINISHED tournaments by latest start first and the others by earliest
     * start first, a missing start counting as the earliest. Different statuses follow enum order
     * PENDING, STARTED, FINISHED, and an unknown (null) status comes last.
     */
    override operator fun compareTo(another: Tournament?): Int {
        var compare = 0
        // Statuses are compared first; start times only decide the order within the same status.
        if (status == another?.getStatus()) {
            if (status === Status.FINISHED) {
                compare = compareValues(another?.startTime, startTime)
            } else {
                compare = compareValues(startTime, another?.startTime)
            }
        } else {
            // nullsLast uses the enum's natural order by declaration, so PENDING sorts before
            // STARTED and STARTED before FINISHED.
            compare = nullsLast<Status>().compare(status, another?.getStatus())
        }
        return compare
    }

    /**
     * Wraps the current participants list; since parseParticipants replaces the list, a later
     * update is not seen through an earlier view.
     */
    val readOnlyParticipants: List<Participant>
        get() = Collections.unmodifiableList(participants)

    companion object {
        private const val serialVersionUID = 1L
        // Parses server times written as month abbreviation, day, year and 12-hour time with
        // AM/PM, read in the US locale and the America/New_York zone.
        private var dateFormat = SimpleDateFormat("MMM dd yyyy h:mma", Locale.US)

        init {
            dateFormat.timeZone = TimeZone.getTimeZone("America/New_York")
        }

        // Prints month and day, a line break, then the 12-hour time, in the device's default zone.
        // The language comes from the app's locale string resource, so this init block needs
        // BaseApplication ready when the class is first loaded.
        private var outputFormat: SimpleDateFormat?

        init {
            val locale = Locale(BaseApplication.getInstance().getString(R.string.locale))
            outputFormat = SimpleDateFormat("MMM dd'\n'h:mma", locale)
            outputFormat!!.timeZone = TimeZone.getDefault()
        }
    }
}
