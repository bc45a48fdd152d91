/*
 * Renders one ladder standings table in a RecyclerView from a single response object, whose
 * runtime type picks both the card layout (three to six columns) and the columns shown. Row 0 is a
 * header built from fixed labels, and every later position p shows response.data[p - 1], so the
 * list has one more row than the data. onCreateViewHolder inflates the card for the response type.
 * onBindViewHolder stores the holder's binding in the matching lateinit field and calls the
 * setRows overload with the same column count, which writes text, bold styling, a click handler
 * and an avatar through that field. A bind must assign the field before calling setRows, and the
 * overload's column count must match the inflated card.
 */
package com.syvavex.base.ladder.presentation.activities.standings

import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.databinding.Standings3ColCardBinding
import com.syvavex.base.databinding.Standings4ColCardBinding
import com.syvavex.base.databinding.Standings5ColCardBinding
import com.syvavex.base.databinding.Standings6ColCardBinding
import com.syvavex.base.ladder.model.standings.model.ResponseBestStreaks
import com.syvavex.base.ladder.model.standings.model.ResponseFormerNumberOnes
import com.syvavex.base.ladder.model.standings.model.ResponseLastMonthlyPrizeWinners
import com.syvavex.base.ladder.model.standings.model.ResponseMostGamesPlayed
import com.syvavex.base.ladder.model.standings.model.ResponseMostTourneyGamesWon
import com.syvavex.base.ladder.model.standings.model.ResponseMostTourneysWon
import com.syvavex.base.ladder.model.standings.model.ResponseMostWins
import com.syvavex.base.ladder.model.standings.model.ResponseTopRank
import com.syvavex.base.ladder.model.standings.model.ResponseTopWinsPercent
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.squareup.picasso.Picasso

/**
 * response is typed Any and is read only through is-checks. A type not named in getItemCount
 * yields an empty list, although onCreateViewHolder would give it the five-column card.
 */
class StandingsRecyclerAdapter(private val response: Any) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These fields hold the binding of the row being bound (onBindViewHolder sets them from the
     * holder). Only the field matching the response's layout is ever assigned. The other three
     * stay uninitialised, and reading one throws UninitializedPropertyAccessException.
     */
    private lateinit var standings3binding: Standings3ColCardBinding
    private lateinit var standings4binding: Standings4ColCardBinding
    private lateinit var standings5binding: Standings5ColCardBinding
    private lateinit var standings6binding: Standings6ColCardBinding

    /**
     * viewType is not read here. The layout depends only on the response type, so the header and
     * the data rows of one table share the same card layout. Each call also overwrites the
     * matching binding field, which onBindViewHolder then reassigns from the holder it is binding.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        when (response) {
            is ResponseFormerNumberOnes,
            is ResponseLastMonthlyPrizeWinners -> {
                standings3binding = Standings3ColCardBinding.inflate(inflater, parent, false)
                // The holder keeps the binding it was built with, and onBindViewHolder reads it
                // back through holder.binding.
                viewHolder = StandingsViewHolder(standings3binding)
            }
            is ResponseTopRank,
            is ResponseMostGamesPlayed -> {
                standings4binding = Standings4ColCardBinding.inflate(inflater, parent, false)
                viewHolder = StandingsViewHolder(standings4binding)
            }
            is ResponseMostTourneyGamesWon -> {
                standings6binding = Standings6ColCardBinding.inflate(inflater, parent, false)
                viewHolder = StandingsViewHolder(standings6binding)
            }
            else -> {
                // The five-column card serves ResponseMostWins, ResponseTopWinsPercent,
                // ResponseMostTourneysWon and ResponseBestStreaks, and any other response type
                // lands here as well.
                standings5binding = Standings5ColCardBinding.inflate(inflater, parent, false)
                viewHolder = StandingsViewHolder(standings5binding)
            }
        }
        return viewHolder
    }

    /**
     * Counts the data entries plus one header row. For example, a ResponseTopRank with 10 entries
     * gives 11 rows, at positions 0 to 10. An empty data list still gives 1, so the header alone
     * is shown.
     */
    override fun getItemCount(): Int {
        var size = 0
        when (response) {
            is ResponseTopRank -> size = response.data.size
            is ResponseMostWins -> size = response.data.size
            is ResponseTopWinsPercent -> size = response.data.size
            is ResponseMostGamesPlayed -> size = response.data.size
            is ResponseMostTourneyGamesWon -> size = response.data.size
            is ResponseMostTourneysWon -> size = response.data.size
            is ResponseBestStreaks -> size = response.data.size
            is ResponseFormerNumberOnes -> size = response.data.size
            is ResponseLastMonthlyPrizeWinners -> size = response.data.size
            else -> return 0
        }
        return ++size // offset for headings row
    }

    /**
     * Each branch writes into the binding field for its layout, which is first set to the holder's
     * binding. The holder is also used for the background colour and for the context passed to the
     * click handler.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The row written below is the one being bound
        when (val rowBinding = (holder as StandingsViewHolder).binding) {
            is Standings3ColCardBinding -> standings3binding = rowBinding
            is Standings4ColCardBinding -> standings4binding = rowBinding
            is Standings5ColCardBinding -> standings5binding = rowBinding
            is Standings6ColCardBinding -> standings6binding = rowBinding
        }
        // Each branch treats position 0 as the header and maps position p to data[p - 1]. For
        // example, position 3 shows data[2]. There is no else branch, which fits getItemCount
        // giving no rows for other types.
        when (response) {
            is ResponseTopRank -> {
                when (position) {
                    0 -> {
                        // The header colour is resolved from a resource against the row's own
                        // context.
                        holder.itemView.setBackgroundColor(
                            ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.ladder_table_header_original,
                            ),
                        )
                        // Only header rows set the table row's height to WRAP_CONTENT. Data rows
                        // keep the height their layout gives them.
                        standings4binding.standing4TableRow.layoutParams.height =
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        // Called without a userID, so the overload's default of 0 skips the click
                        // handler and avatar and centres the name column.
                        setRows(holder, "#", "NAME", "GAMES", "IDLE\nDAYS")
                    }
                    else -> {
                        // Four strings plus a Long resolve to the four-column setRows overload,
                        // which matches the card inflated for ResponseTopRank.
                        val data = response.data
                        setRows(
                            holder,
                            data[position - 1].rank.toString(), data[position - 1].name,
                            data[position - 1].nGames.toString(), data[position - 1].idle.toString(),
                            data[position - 1].userID.toLong(),
                        )
                    }
                }
            }
            is ResponseMostWins -> {
                when (position) {
                    0 -> {
                        holder.itemView.setBackgroundColor(
                            ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.ladder_table_header_original,
                            ),
                        )
                        // The same header steps as the ResponseTopRank branch, here on the
                        // five-column binding inflated for ResponseMostWins.
                        standings5binding.standing5TableRow.layoutParams.height =
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        setRows(holder, "#", "NAME", "NWINS", "GAMES", "IDLE\nDAYS")
                    }
                    else -> {
                        val data = response.data
                        // The first column comes from spot as it stands, whereas ResponseTopRank
                        // used rank.toString(). Each table fills its place column from its own
                        // field.
                        setRows(
                            holder, data[position - 1].spot, data[position - 1].name,
                            data[position - 1].nWon.toString(),
                            data[position - 1].nGames.toString(),
                            data[position - 1].idle.toString(),
                            data[position - 1].userID.toLong(),
                        )
                    }
                }
            }
            is ResponseTopWinsPercent -> {
                when (position) {
                    0 -> {
                        holder.itemView.setBackgroundColor(
                            ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.ladder_table_header_original,
                            ),
                        )
                        standings5binding.standing5TableRow.layoutParams.height =
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        // Newlines in the labels break a heading over two or three lines inside
                        // its column.
                        setRows(
                            holder,
                            "#",
                            "NAME",
                            "WINPC",
                            "GAMES\nPLAYED",
                            "IDLE\nDAYS",
                        )
                    }
                    else -> {
                        val data = response.data
                        setRows(
                            holder,
                            data[position - 1].spot,
                            data[position - 1].name,
                            data[position - 1].winPC.toString(),
                            data[position - 1].nGames.toString(),
                            data[position - 1].idle.toString(),
                            data[position - 1].userID.toLong(),
                        )
                    }
                }
            }
            is ResponseMostGamesPlayed -> {
                when (position) {
                    0 -> {
                        holder.itemView.setBackgroundColor(
                            ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.ladder_table_header_original,
                            ),
                        )
                        // ResponseMostGamesPlayed shares the four-column card and the headings of
                        // ResponseTopRank, but its first data column comes from spot instead of
                        // rank.
                        standings4binding.standing4TableRow.layoutParams.height =
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        setRows(holder, "#", "NAME", "GAMES", "IDLE\nDAYS")
                    }
                    else -> {
                        val data = response.data
                        setRows(
                            holder,
                            data[position - 1].spot.toString(),
                            data[position - 1].name,
                            data[position - 1].nGames.toString(), data[position - 1].idle.toString(),
                            data[position - 1].userID.toLong(),
                        )
                    }
                }
            }
            is ResponseMostTourneyGamesWon -> {
                when (position) {
                    0 -> {
                        holder.itemView.setBackgroundColor(
                            ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.ladder_table_header_original,
                            ),
                        )
                        // The six-column card is used only by ResponseMostTourneyGamesWon, so this
                        // branch is the only writer of standings6binding.
                        standings6binding.standing6TableRow.layoutParams.height =
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        setRows(
                            holder, "#", "NAME", "NTOURNEY\nGAMES\nPLAYED", "NTOURNEY\nGAMES\nWON",
                            "NTOURNEYS", "IDLE\nDAYS",
                        )
                    }
                    else -> {
                        val data = response.data
                        // Six strings and the userID resolve to the six-column overload. The
                        // tourney counts are turned into text with toString before display.
                        setRows(
                            holder,
                            data[position - 1].spot.toString(),
                            data[position - 1].name,
                            data[position - 1].nTrnGames.toString(),
                            data[position - 1].nTrnGamesWon.toString(),
                            data[position - 1].nTourneys.toString(),
                            data[position - 1].idle.toString(),
                            data[position - 1].userID.toLong(),
                        )
                    }
                }
            }
            is ResponseMostTourneysWon -> {
                when (position) {
                    0 -> {
                        holder.itemView.setBackgroundColor(
                            ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.ladder_table_header_original,
                            ),
                        )
                        standings5binding.standing5TableRow.layoutParams.height =
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        // Five labels with no userID select the five-column overload, matching the
                        // card chosen for ResponseMostTourneysWon.
                        setRows(holder, "#", "NAME", "NTOURNEYS\nWON", "NTOURNEYS", "IDLE\nDAYS")
                    }
                    else -> {
                        val data = response.data
                        setRows(
                            holder,
                            data[position - 1].spot,
                            data[position - 1].name,
                            data[position - 1].nTourneysWon.toString(),
                            data[position - 1].nTourneys.toString(),
                            data[position - 1].idle.toString(),
                            data[position - 1].userID.toLong(),
                        )
                    }
                }
            }
            is ResponseBestStreaks -> {
                when (position) {
                    0 -> {
                        holder.itemView.setBackgroundColor(
                            ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.ladder_table_header_original,
                            ),
                        )
                        standings5binding.standing5TableRow.layoutParams.height =
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        setRows(holder, "#", "NAME", "BEST\nSTREAK", "GAMES", "IDLE\nDAYS")
                    }
                    else -> {
                        val data = response.data
                        // bestStreak, nGames and idle are converted to text, while spot and name
                        // are passed as they stand.
                        setRows(
                            holder, data[position - 1].spot, data[position - 1].name,
                            data[position - 1].bestStreak.toString(),
                            data[position - 1].nGames.toString(), data[position - 1].idle.toString(),
                            data[position - 1].userID.toLong(),
                        )
                    }
                }
            }
            is ResponseFormerNumberOnes -> {
                when (position) {
                    0 -> {
                        holder.itemView.setBackgroundColor(
                            ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.ladder_table_header_original,
                            ),
                        )
                        // Both three-column tables use the same headings. The third column shows a
                        // time field exactly as received, with no formatting here.
                        standings3binding.standing3TableRow.layoutParams.height =
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        setRows(holder, "#", "NAME", "DATE")
                    }
                    else -> {
                        val data = response.data
                        // Three strings plus a Long resolve to the three-column overload.
                        // reportTime is displayed unchanged.
                        setRows(
                            holder, data[position - 1].spot, data[position - 1].name,
                            data[position - 1].reportTime, data[position - 1].userID.toLong(),
                        )
                    }
                }
            }
            is ResponseLastMonthlyPrizeWinners -> {
                when (position) {
                    0 -> {
                        holder.itemView.setBackgroundColor(
                            ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.ladder_table_header_original,
                            ),
                        )
                        standings3binding.standing3TableRow.layoutParams.height =
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        setRows(holder, "#", "NAME", "DATE")
                    }
                    else -> {
                        val data = response.data
                        // prizeTime is displayed unchanged in the third column, in the same layout
                        // as ResponseFormerNumberOnes.
                        setRows(
                            holder, data[position - 1].spot, data[position - 1].name,
                            data[position - 1].prizeTime, data[position - 1].userID.toLong(),
                        )
                    }
                }
            }
        }
    }

    /**
     * Writes one row of the three-column card through standings3binding, so it depends on that
     * field already holding the binding of holder. A non-zero userID marks a data row: the name
     * gets a click handler, the other columns turn bold and the avatar is loaded for that id. A
     * userID of 0, the default that header calls use, hides the avatar and centres the name. A
     * data row whose userID is 0 is laid out the same way.
     */
    private fun setRows(
        holder: RecyclerView.ViewHolder,
        col1: String,
        col2: String,
        col3: String,
        userID: Long = 0,
    ) {
        standings3binding.stand3Col1.text = col1
        standings3binding.stand3Col2.text = col2
        standings3binding.stand3Col3.text = col3
        if (userID != 0L) {
            // The let only scopes the block and its receiver is not used. The listener captures
            // holder and userID, so the context is read when the name is tapped.
            col2.let {
                standings3binding.stand3Col2.setOnClickListener {
                    val ctx = holder.itemView.context
                    // Passes the tapped row's context and the player's id to
                    // LadderPlayerInfoActivity.newInstance.
                    LadderPlayerInfoActivity.newInstance(ctx, userID)
                }
            }
            standings3binding.stand3Col1.typeface = Typeface.DEFAULT_BOLD
            standings3binding.stand3Col3.typeface = Typeface.DEFAULT_BOLD
            // The avatar query carries a size parameter and the user id, so userID 42 gives
            // uid=42. Picasso loads the image asynchronously into the avatar view.
            val params = "size=6&uid=$userID"
            val url = "https://board-site.example/cgi-bin/get_avatar.plx?$params"
            Picasso.get().load(url).into(standings3binding.stand3Avatar)
        } else {
            // GONE removes the avatar from the layout, so the name column takes its space and is
            // centred.
            standings3binding.stand3Avatar.visibility = View.GONE
            standings3binding.stand3Col2.gravity = Gravity.CENTER
        }
    }

    /**
     * The same steps as the three-column overload, applied to standings4binding. Kotlin overload
     * resolution picks it when four column strings are passed, with or without a Long userID.
     */
    private fun setRows(
        holder: RecyclerView.ViewHolder,
        col1: String,
        col2: String,
        col3: String,
        col4: String,
        userID: Long = 0,
    ) {
        standings4binding.stand4Col1.text = col1
        standings4binding.stand4Col2.text = col2
        standings4binding.stand4Col3.text = col3
        standings4binding.stand4Col4.text = col4
        if (userID != 0L) {
            col2.let {
                standings4binding.stand4Col2.setOnClickListener {
                    val ctx = holder.itemView.context
                    LadderPlayerInfoActivity.newInstance(ctx, userID)
                }
            }
            // On data rows every column except the name in col2 is made bold.
            standings4binding.stand4Col1.typeface = Typeface.DEFAULT_BOLD
            standings4binding.stand4Col3.typeface = Typeface.DEFAULT_BOLD
            standings4binding.stand4Col4.typeface = Typeface.DEFAULT_BOLD
            val params = "size=6&uid=$userID"
            val url = "https://board-site.example/cgi-bin/get_avatar.plx?$params"
            Picasso.get().load(url).into(standings4binding.stand4Avatar)
        } else {
            standings4binding.stand4Avatar.visibility = View.GONE
            standings4binding.stand4Col2.gravity = Gravity.CENTER
        }
    }

    /**
     * The five-column variant, which writes through standings5binding. It is reached for both the
     * header and the data rows of every table that uses the five-column card.
     */
    private fun setRows(
        holder: RecyclerView.ViewHolder,
        col1: String,
        col2: String,
        col3: String,
        col4: String,
        col5: String,
        userID: Long = 0,
    ) {
        standings5binding.stand5Col1.text = col1
        standings5binding.stand5Col2.text = col2
        standings5binding.stand5Col3.text = col3
        standings5binding.stand5Col4.text = col4
        standings5binding.stand5Col5.text = col5
        if (userID != 0L) {
            col2.let {
                standings5binding.stand5Col2.setOnClickListener {
                    val ctx = holder.itemView.context
                    LadderPlayerInfoActivity.newInstance(ctx, userID)
                }
            }
            // The name column stays in the normal typeface, and the number columns turn bold.
            standings5binding.stand5Col1.typeface = Typeface.DEFAULT_BOLD
            standings5binding.stand5Col3.typeface = Typeface.DEFAULT_BOLD
            standings5binding.stand5Col4.typeface = Typeface.DEFAULT_BOLD
            standings5binding.stand5Col5.typeface = Typeface.DEFAULT_BOLD
            val params = "size=6&uid=$userID"
            val url = "https://board-site.example/cgi-bin/get_avatar.plx?$params"
            Picasso.get().load(url).into(standings5binding.stand5Avatar)
        } else {
            standings5binding.stand5Avatar.visibility = View.GONE
            standings5binding.stand5Col2.gravity = Gravity.CENTER
        }
    }

    /**
     * The six-column variant, which writes through standings6binding. Only the
     * ResponseMostTourneyGamesWon branch passes six column strings.
     */
    private fun setRows(
        holder: RecyclerView.ViewHolder,
        col1: String,
        col2: String,
        col3: String,
        col4: String,
        col5: String,
        col6: String,
        userID: Long = 0,
    ) {
        standings6binding.stand6Col1.text = col1
        standings6binding.stand6Col2.text = col2
        standings6binding.stand6Col3.text = col3
        standings6binding.stand6Col4.text = col4
        standings6binding.stand6Col5.text = col5
        standings6binding.stand6Col6.text = col6
        if (userID != 0L) {
            col2.let {
                standings6binding.stand6Col2.setOnClickListener {
                    val ctx = holder.itemView.context
                    LadderPlayerInfoActivity.newInstance(ctx, userID)
                }
            }
            standings6binding.stand6Col1.typeface = Typeface.DEFAULT_BOLD
            standings6binding.stand6Col3.typeface = Typeface.DEFAULT_BOLD
            standings6binding.stand6Col4.typeface = Typeface.DEFAULT_BOLD
            standings6binding.stand6Col5.typeface = Typeface.DEFAULT_BOLD
            standings6binding.stand6Col6.typeface = Typeface.DEFAULT_BOLD
            // The avatar request is built the same way in every overload, so a change to its query
            // has to be repeated in all four.
            val params = "size=6&uid=$userID"
            val url = "https://board-site.example/cgi-bin/get_avatar.plx?$params"
            Picasso.get().load(url).into(standings6binding.stand6Avatar)
        } else {
            // Header rows of the six-column card end up with no avatar and a centred name label.
            standings6binding.stand6Avatar.visibility = View.GONE
            standings6binding.stand6Col2.gravity = Gravity.CENTER
        }
    }

    /**
     * The header at position 0 gets view type 0 and every other position gets type 1. RecyclerView
     * reuses a holder only for positions of the same view type, so a header holder is never
     * rebound as a data row and a data holder is never rebound as a header.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1
}
