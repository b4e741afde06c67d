/*
 * Shows a task's name, type and attribute list, and offers a close button. The presenter supplies
 * TaskInformationViewState objects to render, which fills the two text views and then replaces the
 * recycler's data. The adapter is created in onAttach, before onViewCreated attaches it to the
 * RecyclerView, so it already exists by the time render uses it. The fragment's own scope binds
 * the repository implementation.
 */
package com.torvinix.presentation.ui.tasks.detail

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.service.tasks.TaskInformationRepositoryImpl
import com.torvinix.domain.entity.common.AttributeElement
import com.torvinix.domain.entity.tasks.detail.TaskInformationViewState
import com.torvinix.domain.repository.TaskInformationRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.rxOnClickListener
import com.torvinix.presentation.presention.tasks.detail.TaskInformationPresenter
import com.torvinix.presentation.presention.tasks.detail.TaskInformationView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.ui.common.AttributeAdapter
import com.torvinix.presentation.ui.common.ListAttributeAdapter
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import toothpick.Scope
import toothpick.config.Module

class TaskInformationFragment :
    MviBaseFragment<TaskInformationView, TaskInformationPresenter>(),
    TaskInformationView {

    private lateinit var adapter: CompositeDelegateAdapter<AttributeElement<*>>

    override fun createPresenter(): TaskInformationPresenter {
        return scope.getInstance(TaskInformationPresenter::class.java)
    }

    override val layoutRes: Int get() {
        return R.layout.fragment_task_information
    }

    /**
     * Within this scope, every request for TaskInformationRepository gets one shared
     * TaskInformationRepositoryImpl instance.
     */
    override fun installModules(scope: Scope) {
        scope.installModules(
            object : Module() {
                init {
                    bind(TaskInformationRepository::class.java).to(TaskInformationRepositoryImpl::class.java).singleton()
                }
            }
        )
    }

    override fun render(state: TaskInformationViewState) {
        // setType must run after setInfo. When state.task is non-null, its userTypeName overwrites
        // the taskClass.name just written to the same TextView. When it is null, the class name
        // stays.
        setInfo(state)
        setType(state)
        setAttributes(state)
    }

    private fun setInfo(state: TaskInformationViewState) {
        val info = state.taskInfo
        requireView().findViewById<TextView>(R.id.taskInformationName).text = info.name
        requireView().findViewById<TextView>(R.id.taskInformationType).text = info.taskClass.name
    }

    private fun setType(state: TaskInformationViewState) {
        state.task?.let {
            requireView().findViewById<TextView>(R.id.taskInformationType).text = it.userTypeName
        }
    }

    private fun setAttributes(state: TaskInformationViewState) {
        // Each render swaps in the full attribute list rather than merging, so the list always
        // mirrors the latest state.
        adapter.replaceData(state.attributes)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Built here rather than in onViewCreated, so the same adapter survives view recreation
        // and is ready before setupRecycler attaches it. It combines separate delegates for plain
        // and list attributes.
        adapter = CompositeDelegateAdapter.Companion.Builder<AttributeElement<*>>()
            .add(AttributeAdapter())
            .add(ListAttributeAdapter())
            .build()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
        setupExitButton()
    }

    private fun setupExitButton() {
        // The subscription is passed to bind, and a tap triggers the activity's back handling.
        bind(requireView().findViewById<TextView>(R.id.closeButtonTaskInformation).rxOnClickListener(100L) {
            requireActivity().onBackPressed()
        })
    }

    private fun setupRecycler() {
        // A LinearLayoutManager lays the attributes out as a simple vertical list.
        requireView().findViewById<RecyclerView>(R.id.taskInformationRecycler).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.taskInformationRecycler).adapter = adapter
    }
}
