/*
 * Drives the device setup screen: it turns each SetupEvent into updates of a shared
 * MutableStateFlow of PlayerAppState and starts network work for login, tablet listing, bootstrap
 * preview and device enrollment. Every state write uses a read, copy and compareAndSet loop, so
 * writes from request coroutines and UI events do not overwrite each other. Each network call is
 * tagged with a ticket from SetupRequestCoordinator, and its result is applied only while that
 * ticket is still current. The expected order is: log in, load and pick a tablet (which fetches a
 * bootstrap preview), then confirm, which enrolls the device, saves the config and switches to the
 * Ready screen.
 */
package `fun`.willow.twofish.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The state flow is shared with other owners, which is why every write here retries on
 * compareAndSet. The two callbacks run after a finished setup and for the update-page event.
 */
class PlayerSetupFlowController(
    coroutineScope: CoroutineScope,
    private val state: MutableStateFlow<PlayerAppState>,
    private val configSession: PlayerConfigSession,
    private val useCases: PlayerAppUseCases,
    private val onSetupConfirmed: () -> Unit,
    private val onOpenUpdatePage: () -> Unit,
) {
    /**
     * Hands out the tickets that tie each started request to the moment it was started, so that a
     * superseded login, list or preview result can be dropped.
     */
    private val requestCoordinator = SetupRequestCoordinator(coroutineScope)

    /**
     * Every event either changes state and maybe starts a request, or forwards to a constructor
     * callback.
     */
    fun handle(event: SetupEvent) {
        when (event) {
            is SetupEvent.AdminPhoneChanged -> onAdminPhoneChange(event.value)
            is SetupEvent.ApiBaseChanged -> onApiBaseChange(event.value)
            is SetupEvent.PasswordChanged -> onPasswordChange(event.value)
            is SetupEvent.TabletQueryChanged -> onTabletQueryChange(event.value)
            SetupEvent.LoginClicked -> onLogin()
            SetupEvent.OpenTabletSelect -> onOpenTabletSelect()
            SetupEvent.DismissTabletSelect -> onDismissTabletSelect()
            SetupEvent.LoadMoreTablets -> onLoadMoreTablets()
            is SetupEvent.TabletChosen -> onChooseTablet(event.option)
            SetupEvent.ConfirmClicked -> onConfirmSetup()
            SetupEvent.OpenUpdatePage -> onOpenUpdatePage()
        }
    }

    /**
     * Invalidates pending setup work before rebuilding the state from the saved config, so a late
     * response cannot change the fresh setup screen.
     */
    fun enterSetup(nextError: String) {
        requestCoordinator.invalidateSetupSession()
        while (true) {
            // The loop retries until no other writer changed state between the read and
            // compareAndSet. The same pattern is used for every write in this class.
            val current = state.value
            val updated = current.enterSetup(
                savedConfig = configSession.current,
                nextError = nextError,
            )
            if (state.compareAndSet(current, updated)) return
        }
    }

    /**
     * Changing the phone, API base or password clears the authenticated state, so the user must
     * log in again. The coordinator is invalidated only after the new form has been written.
     */
    private fun onAdminPhoneChange(nextPhone: String) {
        while (true) {
            val current = state.value
            val updated = current
                .copy(form = current.form.copy(adminPhone = nextPhone))
                .resetAuthenticatedState()
            if (state.compareAndSet(current, updated)) {
                requestCoordinator.invalidateSetupSession()
                return
            }
        }
    }

    private fun onApiBaseChange(nextApiBase: String) {
        while (true) {
            val current = state.value
            val updated = current
                .copy(form = current.form.copy(apiBase = nextApiBase))
                .resetAuthenticatedState()
            if (state.compareAndSet(current, updated)) {
                requestCoordinator.invalidateSetupSession()
                return
            }
        }
    }

    private fun onPasswordChange(nextPassword: String) {
        while (true) {
            val current = state.value
            val updated = current
                .copy(form = current.form.copy(password = nextPassword))
                .resetAuthenticatedState()
            if (state.compareAndSet(current, updated)) {
                requestCoordinator.invalidateSetupSession()
                return
            }
        }
    }

    private fun onTabletQueryChange(nextTabletId: String) {
        // Keeps only the digits, so "a1-2" is stored as "12".
        val normalizedTabletId = nextTabletId.filter(Char::isDigit)
        while (true) {
            val current = state.value
            val updated = current.copy(
                form = current.form.copy(tabletId = normalizedTabletId),
                bootstrapPreviewState = BootstrapPreviewState.Empty,
            )
            if (state.compareAndSet(current, updated)) break
        }
        // The preview was cleared just above, so any preview request still running is cancelled to
        // keep it from filling that field back in.
        requestCoordinator.cancelBootstrapPreviewRequest()
        // When logged in, each change of the query reloads page 1 and replaces the list.
        authenticatedSession()?.let { session ->
            loadTabletPage(
                session = session,
                query = normalizedTabletId,
                nextPage = 1,
                replace = true,
            )
        }
    }

    /**
     * If validation returns an error, that message is stored and the function returns from inside
     * the loop, so no request starts.
     */
    private fun onLogin() {
        val current = state.value
        validateLoginForm(
            current.form.apiBase,
            current.form.adminPhone,
            current.form.password,
        )?.let { errorMessage ->
            while (true) {
                val latest = state.value
                val updated = latest.copy(errorMessage = errorMessage)
                if (state.compareAndSet(latest, updated)) return
            }
        }

        val apiBase = current.form.apiBase.trim()
        val adminPhone = current.form.adminPhone.trim()
        val password = current.form.password
        // The ticket is taken before the LoggingIn state is shown, so any earlier login still
        // running is already out of date when this one starts.
        val ticket = requestCoordinator.beginLoginRequest()

        while (true) {
            val latest = state.value
            // Clears the tablet list and the preview, so nothing from an earlier login stays on
            // screen.
            val updated = latest.copy(
                authState = SetupAuthState.LoggingIn,
                tabletSelectState = TabletSelectState(),
                bootstrapPreviewState = BootstrapPreviewState.Empty,
                errorMessage = "",
            )
            if (state.compareAndSet(latest, updated)) break
        }

        requestCoordinator.startRequest(ticket) {
            val login = useCases.loginAdmin(apiBase, adminPhone, password)
            // The result is ignored if the user edited the credentials or started another login
            // while this one was running.
            if (!requestCoordinator.isCurrent(ticket)) return@startRequest
            login.onSuccess { session ->
                while (true) {
                    val latest = state.value
                    // Stores the phone the server returned and clears the password once the
                    // session is kept.
                    val updated = latest.copy(
                        form = latest.form.copy(
                            adminPhone = session.user.phone,
                            password = "",
                        ),
                        authState = SetupAuthState.Authenticated(session),
                    )
                    if (state.compareAndSet(latest, updated)) break
                }
                // Reads tabletId again from the latest state, because the user may have typed
                // while the login was running.
                loadTabletPage(
                    session = session,
                    query = state.value.form.tabletId,
                    nextPage = 1,
                    replace = true,
                )
            }
            // Uses a fixed message when the exception has none, and returns to Idle so the user
            // can try again.
            login.onFailure { error ->
                val errorMessage = error.message ?: "登录失败"
                while (true) {
                    val latest = state.value
                    val updated = latest.copy(
                        authState = SetupAuthState.Idle,
                        errorMessage = errorMessage,
                    )
                    if (state.compareAndSet(latest, updated)) break
                }
            }
        }
    }

    private fun onOpenTabletSelect() {
        // Does nothing when not logged in. The snapshot taken before the dialog opens decides
        // whether a first page must be loaded.
        val session = authenticatedSession() ?: return
        val current = state.value
        while (true) {
            val latest = state.value
            val updated = latest.copy(
                tabletSelectState = latest.tabletSelectState.copy(
                    showDialog = true,
                ),
            )
            if (state.compareAndSet(latest, updated)) break
        }
        // Loads page 1 only when the list is empty and no load is running, so reopening the dialog
        // keeps the pages already loaded.
        if (
            current.tabletSelectState.items.isEmpty() &&
            !current.tabletSelectState.loading
        ) {
            loadTabletPage(
                session = session,
                query = current.form.tabletId,
                nextPage = 1,
                replace = true,
            )
        }
    }

    private fun onDismissTabletSelect() {
        while (true) {
            val latest = state.value
            val updated = latest.copy(
                tabletSelectState = latest.tabletSelectState.copy(
                    showDialog = false,
                ),
            )
            if (state.compareAndSet(latest, updated)) return
        }
    }

    private fun onLoadMoreTablets() {
        val session = authenticatedSession() ?: return
        val current = state.value
        val tabletState = current.tabletSelectState
        // Stops a second request for the same page while one is running, and stops paging past the
        // end.
        if (!tabletState.hasMore || tabletState.loading) return
        // For example, with page 2 loaded this asks for page 3 and merges it into the list.
        loadTabletPage(
            session = session,
            query = current.form.tabletId,
            nextPage = tabletState.page + 1,
            replace = false,
        )
    }

    private fun onChooseTablet(option: TabletOption) {
        val session = authenticatedSession()
        if (session == null) {
            while (true) {
                val latest = state.value
                val updated = latest.copy(errorMessage = "请先登录")
                if (state.compareAndSet(latest, updated)) return
            }
        }

        // The API base and token are captured now, so the request uses the values from the moment
        // of the choice.
        val apiBase = state.value.form.apiBase.trim()
        val token = session.token
        val ticket = requestCoordinator.beginBootstrapPreviewRequest()
        while (true) {
            val latest = state.value
            // Writes the chosen id into the form as text, closes the dialog and marks the preview
            // Loading before the fetch starts.
            val updated = latest.copy(
                form = latest.form.copy(tabletId = option.id.toString()),
                tabletSelectState = latest.tabletSelectState.copy(showDialog = false),
                bootstrapPreviewState = BootstrapPreviewState.Loading,
                errorMessage = "",
            )
            if (state.compareAndSet(latest, updated)) break
        }

        requestCoordinator.startRequest(ticket) {
            val bootstrap = useCases.fetchBootstrap(
                apiBase = apiBase,
                token = token,
                tabletId = option.id,
            )
            // Drops the preview if a newer choice, a query edit or a credential edit came after
            // this request started.
            if (!requestCoordinator.isCurrent(ticket)) return@startRequest
            bootstrap.onSuccess { detail ->
                while (true) {
                    val latest = state.value
                    val updated = latest.copy(
                        bootstrapPreviewState = BootstrapPreviewState.Loaded(detail),
                    )
                    if (state.compareAndSet(latest, updated)) break
                }
            }
            // On failure the preview goes back to Empty, so confirm is refused until a preview
            // loads.
            bootstrap.onFailure { error ->
                val errorMessage = error.message ?: "平板绑定信息不完整"
                while (true) {
                    val latest = state.value
                    val updated = latest.copy(
                        bootstrapPreviewState = BootstrapPreviewState.Empty,
                        errorMessage = errorMessage,
                    )
                    if (state.compareAndSet(latest, updated)) break
                }
            }
        }
    }

    private fun onConfirmSetup() {
        val current = state.value
        val session = authenticatedSession()
        // Non-null only when a preview has fully loaded. Loading and Empty both give null.
        val preview = (current.bootstrapPreviewState as? BootstrapPreviewState.Loaded)?.bootstrap
        // For example, "12 " gives 12, while an empty or non-numeric id gives null.
        val typedTabletId = current.form.tabletId.trim().toLongOrNull()
        val errorMessage = validateApiAndPhone(
            current.form.apiBase,
            current.form.adminPhone,
        ) ?: validateTabletID(current.form.tabletId)

        // The checks run in order: session, then preview, then form validation. Each failing
        // branch stores its message and returns.
        when {
            session == null -> {
                while (true) {
                    val latest = state.value
                    val updated = latest.copy(errorMessage = "请先登录")
                    if (state.compareAndSet(latest, updated)) return
                }
            }
            preview == null -> {
                while (true) {
                    val latest = state.value
                    val updated = latest.copy(errorMessage = "请先选择并确认平板号")
                    if (state.compareAndSet(latest, updated)) return
                }
            }
            errorMessage != null -> {
                while (true) {
                    val latest = state.value
                    val updated = latest.copy(errorMessage = errorMessage)
                    if (state.compareAndSet(latest, updated)) return
                }
            }
        }

        // For example, a preview for tablet 15 passes only while the form still reads 15. Typing
        // 16 after the preview loaded stops the confirm.
        val previewTabletId = preview.tablet.id

        // The previewed bootstrap must still match the tablet id currently typed in the form.
        if (typedTabletId == null || previewTabletId != typedTabletId) {
            while (true) {
                val latest = state.value
                val updated = latest.copy(errorMessage = "平板号已变更，请重新确认绑定信息")
                if (state.compareAndSet(latest, updated)) return
            }
        }
        // Uses a bootstrap-preview ticket for the enroll call as well.
        val ticket = requestCoordinator.beginBootstrapPreviewRequest()

        requestCoordinator.startRequest(ticket) {
            // The config is built from the form snapshot taken when confirm was pressed, plus the
            // device token returned by enrollment.
            val enroll = enrollRuntimeDevice(
                apiBase = current.form.apiBase.trim(),
                token = session.token,
                tabletId = preview.tablet.id,
            )
            enroll.onSuccess { deviceToken ->
                if (!requestCoordinator.isCurrent(ticket)) return@startRequest
                val nextConfig = current.form
                    .toTabletConfig(session, preview)
                    .copy(deviceToken = deviceToken)
                // The config is saved and pending setup work invalidated before the Ready state is
                // written. onSetupConfirmed runs only after that write succeeds.
                configSession.save(nextConfig)
                requestCoordinator.invalidateSetupSession()
                while (true) {
                    val latest = state.value
                    val updated = latest.copy(
                        screen = AppScreen.Ready,
                        readyState = ReadyState.Loaded(
                            bootstrap = preview,
                            config = nextConfig,
                        ),
                        authState = SetupAuthState.Idle,
                        errorMessage = "",
                    )
                    if (state.compareAndSet(latest, updated)) break
                }
                onSetupConfirmed()
            }
            enroll.onFailure { error ->
                if (!requestCoordinator.isCurrent(ticket)) return@startRequest
                val errorMessage = error.message ?: "设备登记失败"
                while (true) {
                    val latest = state.value
                    val updated = latest.copy(errorMessage = errorMessage)
                    if (state.compareAndSet(latest, updated)) break
                }
            }
        }
    }

    private fun loadTabletPage(
        session: LoginSession,
        query: String,
        nextPage: Int,
        replace: Boolean,
    ) {
        // The ticket is taken before the query check, so it is begun even when the check fails and
        // no request is started.
        val ticket = requestCoordinator.beginTabletListRequest()
        val apiBase = state.value.form.apiBase.trim()
        val token = session.token
        val parsedTabletID = parseTabletSearchID(query)
        // A non-blank query that cannot be parsed shows an error in the open dialog and makes no
        // request. A blank query lists all tablets, with a null id.
        if (query.isNotBlank() && parsedTabletID == null) {
            while (true) {
                val current = state.value
                val updated = current.copy(
                    tabletSelectState = current.tabletSelectState.copy(
                        error = "平板号不正确",
                        showDialog = true,
                        loading = false,
                    ),
                )
                if (state.compareAndSet(current, updated)) break
            }
            return
        }
        // Clears any old error and marks loading, which the guards in onOpenTabletSelect and
        // onLoadMoreTablets check.
        while (true) {
            val current = state.value
            val updated = current.copy(
                tabletSelectState = current.tabletSelectState.copy(
                    error = "",
                    showDialog = true,
                    loading = true,
                ),
            )
            if (state.compareAndSet(current, updated)) break
        }

        requestCoordinator.startRequest(ticket) {
            val outcome = useCases.fetchTablets(
                apiBase = apiBase,
                token = token,
                tabletId = parsedTabletID,
                page = nextPage,
                pageSize = TABLET_SELECT_PAGE_SIZE,
            )
            // Results for an outdated query or page are dropped, so a slow older page cannot
            // overwrite a newer list.
            if (!requestCoordinator.isCurrent(ticket)) return@startRequest
            outcome.onSuccess { tabletPage ->
                while (true) {
                    val current = state.value
                    val tabletState = current.tabletSelectState
                    val updated = current.copy(
                        tabletSelectState = tabletState.copy(
                            error = "",
                            items = if (replace) {
                                tabletPage.items
                            } else {
                                mergeTabletItems(tabletState.items, tabletPage.items)
                            },
                            loading = false,
                            page = tabletPage.page,
                            total = tabletPage.total.toInt(),
                        ),
                    )
                    if (state.compareAndSet(current, updated)) break
                }
            }
            // Failure keeps the items already loaded and clears loading, so the user can try
            // again.
            outcome.onFailure { error ->
                val errorMessage = error.message ?: "加载平板列表失败"
                while (true) {
                    val current = state.value
                    val updated = current.copy(
                        tabletSelectState = current.tabletSelectState.copy(
                            error = errorMessage,
                            loading = false,
                        ),
                    )
                    if (state.compareAndSet(current, updated)) break
                }
            }
        }
    }

    /**
     * Returns a session only in the Authenticated state. Idle and LoggingIn both give null.
     */
    private fun authenticatedSession(): LoginSession? {
        return (state.value.authState as? SetupAuthState.Authenticated)?.session
    }
}
