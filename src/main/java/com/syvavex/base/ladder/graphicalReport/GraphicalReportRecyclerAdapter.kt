/*
 * Feeds a RecyclerView with one header row followed by one row per table description, so each
 * adapter position is one ahead of its list index. Every row, the header included, is inflated
 * from the same card layout. getItemViewType marks position 0 as the header. onBindViewHolder then
 * either fills the card with column labels or binds the description at position - 1 and loads both
 * player photos with Picasso.
 */
package com.syvavex.base.ladder.graphicalReport

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.model.graphicalReport.GraphicalReportTableDescription
import com.syvavex.base.databinding.LadderGraphicalReportCardBinding
import com.squareup.picasso.Picasso

class GraphicalReportRecyclerAdapter(
    private var tableList: List<GraphicalReportTableDescription>?
) :
    RecyclerView.Adapter<GraphicalReportViewHolder>() {

    /**
     * Holds the binding from the latest onCreateViewHolder call and is read only right after being
     * set there; each holder keeps its own reference after that.
     */
    private var _binding: LadderGraphicalReportCardBinding? = null
    private val binding: LadderGraphicalReportCardBinding get() = _binding!!

    enum class ItemViewType { HEADER, RAW }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): GraphicalReportViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        _binding = LadderGraphicalReportCardBinding.inflate(inflater, parent, false)
        return GraphicalReportViewHolder(binding)
    }

    override fun getItemCount(): Int {
        val tableListSize = tableList?.size ?: 0
        // one extra row for the header
        return tableListSize + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position==0) ItemViewType.HEADER.ordinal else ItemViewType.RAW.ordinal
    }

    override fun onBindViewHolder(holder: GraphicalReportViewHolder, position: Int) {
        val type = getItemViewType(position)
       if(type == ItemViewType.RAW.ordinal) {
           // A null list gives an item count of 1, so only the header exists and this non-null
           // assertion is reached only when the list is present.
           val graphicalReportTableDescription = tableList!![position - 1]
           holder.bind(graphicalReportTableDescription)
           setAvatar(graphicalReportTableDescription, holder)
       } else {
           val headerBackground = ContextCompat.getColor(holder.itemView.context, R.color.ladder_graphical_header_original)
           holder.itemView.setBackgroundColor(headerBackground)
           holder.bind()
       }
    }

    private fun setAvatar(graphicalReportTableDescription: GraphicalReportTableDescription, holder: GraphicalReportViewHolder) {
        val firstPlayerID = graphicalReportTableDescription.players.getOrNull(0)?.id
        loadImage(firstPlayerID, holder.binding.firstPlayerDescription.playerPhoto,holder)
        val secondPlayerID = graphicalReportTableDescription.players.getOrNull(1)?.id
        loadImage(secondPlayerID,holder.binding.secondPlayerDescription.playerPhoto,holder)
    }

    /**
     * A missing player id cancels any pending Picasso load into this ImageView and clears it, so a
     * recycled card neither keeps nor later receives another row's photo.
     */
    private fun loadImage(userID: String?, playerPhoto: ImageView,holder: GraphicalReportViewHolder) {
        if(userID == null) {
            Picasso.get().cancelRequest(playerPhoto)
            playerPhoto.setImageDrawable(null)
        } else {
            Picasso.get().load("https://avatars.example/cgi-bin/get_avatar.plx?size=6&uid=$userID")
                .into(playerPhoto)
        }
    }
}
