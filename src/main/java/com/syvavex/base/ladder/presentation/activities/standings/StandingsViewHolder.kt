package com.syvavex.base.ladder.presentation.activities.standings

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/** A standings row, with the binding of its 3- to 6-column layout. */
class StandingsViewHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)
