package io.welrilix.djicontroller.models

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

/** One store for the whole app, so the Application and the activities share these view models. */
@PublishedApi
internal val globalViewModelStore = ViewModelStore()

inline fun <reified VM : ViewModel> globalViewModels(): Lazy<VM> =
    ViewModelLazy(VM::class, { globalViewModelStore }, { ViewModelProvider.NewInstanceFactory() })
