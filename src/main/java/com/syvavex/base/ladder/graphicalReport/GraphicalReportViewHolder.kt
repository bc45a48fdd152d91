/*
 * Fills one card of the graphical report, either as the header through bind() or as a data row
 * through bind(description). A data row shows the date, the event type and, for up to two players,
 * the name, finishing rank, rank change and a winner color. The first player must exist, while a
 * missing second player blanks its fields. The header instead shows fixed labels, hides the photo
 * and name views and shows the title views.
 */
package com.syvavex.base.ladder.graphicalReport

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.model.graphicalReport.GraphicalReportTableDescription
import com.syvavex.base.databinding.LadderGraphicalReportCardBinding

class GraphicalReportViewHolder(val binding: LadderGraphicalReportCardBinding) :
    RecyclerView.ViewHolder(binding.root) {

    companion object {
        private const val DATE = "DATE"
        private const val EVENT = "EVENT"
        private const val RANK = "RANK"
        private const val FIRST_PLAYER = "FIRST PLAYER"
        private const val SECOND_PLAYER = "SECOND PLAYER"
        private const val OVER_999 = "> 999"
    }

    /**
     * A null date or event type is shown as an empty string; the player fields are filled by the
     * two helpers below.
     */
    fun bind(graphicalReportTableDescription: GraphicalReportTableDescription) {
        with(binding) {
            date.text = graphicalReportTableDescription.date ?: ""
            event.text = graphicalReportTableDescription.event_type ?: ""
            setFirstPlayer(graphicalReportTableDescription)
            setSecondPlayer(graphicalReportTableDescription)
        }
    }

    /**
     * Reads players[0] without a size check, so a description with an empty players list throws
     * here; a null name or position becomes an empty string, and setJumpPos turns an empty
     * position into a blank jump.
     */
    private fun setFirstPlayer(graphicalReportTableDescription: GraphicalReportTableDescription) {
        val name = graphicalReportTableDescription.players[0].name ?: ""
        val posStart = graphicalReportTableDescription.players[0].posStart ?: ""
        val posFinish = graphicalReportTableDescription.players[0].posFinish ?: ""

        binding.firstPlayerDescription.playerName.text = name
        binding.firstPlayerRank.graphicalCurrentPos.text = posFinish
        setJumpPos(posStart, posFinish, binding.firstPlayerRank.graphicalJumpPos)
        setWinner(binding.firstPlayerDescription.playerName, graphicalReportTableDescription.players[0].isWinner == 1)
    }

    /**
     * Only this player is optional: with fewer than two players the name, finishing rank and jump
     * are blanked, and the name color is not changed.
     */
    private fun setSecondPlayer(graphicalReportTableDescription: GraphicalReportTableDescription) {
        val name: String
        val posFinish: String
        if (graphicalReportTableDescription.players.size > 1) {
            name = graphicalReportTableDescription.players[1].name ?: ""
            val posStart = graphicalReportTableDescription.players[1].posStart ?: ""
            posFinish = graphicalReportTableDescription.players[1].posFinish ?: ""
            setWinner(binding.secondPlayerDescription.playerName, graphicalReportTableDescription.players[1].isWinner == 1)
            setJumpPos(posStart, posFinish, binding.secondPlayerRank.graphicalJumpPos)
        } else {
            name = ""
            posFinish = ""
            binding.secondPlayerRank.graphicalJumpPos.text = ""
        }

        binding.secondPlayerDescription.playerName.text = name
        binding.secondPlayerRank.graphicalCurrentPos.text = posFinish
    }

    /**
     * Shows the rank change from start to finish, where a smaller number is a better rank. Moving
     * from 12 to 5 shows "+ 7", and from 5 to 12 shows "- 7". Equal strings show "0". Differing
     * values other than "> 999" or a missing one are parsed as Int.
     */
    private fun setJumpPos(startPos: String, finishPos: String, graphicalJumpPos: TextView) {
        graphicalJumpPos.text = when {
            // "> 999" or a missing position has no exact number, so no difference can be computed
            // and the jump is left blank.
            startPos == OVER_999 || finishPos == OVER_999 || startPos.isEmpty() || finishPos.isEmpty() -> ""
            startPos == finishPos -> "0"
            // toInt throws on any remaining non-numeric text. Values that differ as strings but
            // match as numbers, such as "05" and "5", fail both comparisons, so the else branch
            // shows a blank.
            startPos.toInt() < finishPos.toInt() -> "- ${finishPos.toInt() - startPos.toInt()}"
            startPos.toInt() > finishPos.toInt() -> "+ ${startPos.toInt() - finishPos.toInt()}"
            else -> ""
        }
    }

    /**
     * The caller passes the model's flag compared with 1, so only a flag of exactly 1 turns the
     * name red and every other value gets the normal black text color.
     */
    private fun setWinner(playerName: TextView, isWinner: Boolean) {
        if (isWinner) playerName.setTextColor(
            ContextCompat.getColor(
                itemView.context,
                R.color.red
            )
        )
        else playerName.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_black))
    }

    /**
     * Turns the card into the header: it shows the RANK titles above both rank columns and puts
     * the DATE and EVENT labels where a row shows its values.
     */
    fun bind() {
        binding.firstPlayerRank.graphicalTitleRank.visibility = View.VISIBLE
        binding.firstPlayerRank.graphicalTitleRank.text = RANK
        binding.secondPlayerRank.graphicalTitleRank.visibility = View.VISIBLE
        binding.secondPlayerRank.graphicalTitleRank.text = RANK

        setFirstPlayerProperty()
        setSecondPlayerProperty()

        binding.date.text = DATE
        binding.event.text = EVENT
    }

    /**
     * Swaps the first player's photo and name for a title label; GONE also removes their space
     * from the layout.
     */
    private fun setFirstPlayerProperty() = with(binding.firstPlayerDescription) {
        with(playerPhoto) {
            visibility = View.GONE
        }
        with(playerName) {
            visibility = View.GONE
        }
        with(playerTitle) {
            visibility = View.VISIBLE
            text = FIRST_PLAYER
        }
    }

    private fun setSecondPlayerProperty() = with(binding.secondPlayerDescription) {
        with(playerPhoto) {
            visibility = View.GONE
        }
        with(playerName) {
            visibility = View.GONE
        }
        with(playerTitle) {
            visibility = View.VISIBLE
            text = SECOND_PLAYER
        }
    }
}
