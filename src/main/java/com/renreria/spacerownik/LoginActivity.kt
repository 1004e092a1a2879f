/*
 * Runs the sign-in screen. onCreate builds TokenManager, ApiClient and AuthRepository, hands the
 * repository to an AuthViewModel, then collects two of its flows to switch between a loading
 * panel, the login form and the map screen. Views must be bound first, because the observers, the
 * listener and the panel toggles all use the lateinit view fields. checkLogInStatus runs last,
 * after both collectors are launched, and a button tap checks the input locally before calling
 * signIn. A Success on either flow opens MapActivity and finishes this one.
 */
package com.renreria.spacerownik

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.renreria.spacerownik.api.ApiClient
import com.renreria.spacerownik.models.ApiResponse
import com.renreria.spacerownik.repository.AuthRepository
import com.renreria.spacerownik.security.TokenManager
import com.renreria.spacerownik.viewmodel.AuthViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    /**
     * Bound in initializeUIElements; any use before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var identifierEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private lateinit var loadingLayout: LinearLayout
    private lateinit var loginFormLayout: LinearLayout

    /**
     * Assigned in onCreate before setupObservers reads its flows.
     */
    lateinit var authViewModel: AuthViewModel
    /**
     * Both collector jobs are stored so onDestroy can cancel them explicitly.
     */
    private var tokenStateJob: Job? = null
    private var authStateJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login)
        supportActionBar?.hide()
        initializeUIElements()
        val tokenManager = TokenManager(this)
        val apiClient = ApiClient(tokenManager)
        // The same TokenManager instance goes to both the client and the repository.
        val repository = AuthRepository(apiClient.getAuthService(), tokenManager)
        // Kept in the activity's view model store, so a sign-in still running survives a rotation.
        authViewModel = ViewModelProvider(this, viewModelFactory { initializer { AuthViewModel(repository) } })[AuthViewModel::class.java]
        // Collectors start before checkLogInStatus runs, and the click listener is set only after
        // the views are bound.
        setupObservers()
        initializeUIListeners()

        authViewModel.checkLogInStatus()
    }

    private fun initializeUIElements() {
        identifierEditText = findViewById(R.id.identifier_edit_text)
        passwordEditText = findViewById(R.id.password_edit_text)
        loginButton = findViewById(R.id.btn_login)

        loadingLayout = findViewById(R.id.loading_layout)
        loginFormLayout = findViewById(R.id.login_form_layout)

        // Debugging
        Log.d("LoginActivity", "Loading layout visibility: ${loadingLayout.visibility}")
        Log.d("LoginActivity", "Login form visibility: ${loginFormLayout.visibility}")
    }

    private fun initializeUIListeners() {
        loginButton.setOnClickListener {
            val identifier = identifierEditText.text.toString()
            val password = passwordEditText.text.toString()
            signInUser(identifier, password)
        }
    }

    private fun setupObservers() {
        // Sign-in results: Success opens the map, Error restores the form with a toast, and
        // Loading shows the spinner.
        authStateJob = lifecycleScope.launch {
            authViewModel.state.collect { state ->
                when (state) {
                    is ApiResponse.Success -> {
                        gotoMainActivity()
                    }
                    is ApiResponse.Error -> {
                        showLoginForm()
                        showMessage("Error: ${state.message}")
                    }
                    is ApiResponse.Loading -> {
                        showLoading()
                    }
                }
            }
        }
        // Stored-login check: Success skips the form, Error shows the form and clears the view
        // model's auth state, and any other value falls back to the form.
        tokenStateJob = lifecycleScope.launch {
            authViewModel.tokenState.collect { state ->
                when (state) {
                    is ApiResponse.Success -> gotoMainActivity()
                    is ApiResponse.Error -> {
                        showLoginForm()
                        authViewModel.clearAuthState()
                    }
                    is ApiResponse.Loading -> showLoading()
                    else -> showLoginForm()
                }
            }
        }


    }

    /**
     * The two panels are always flipped together, so one is visible and the other is gone.
     */
    fun showLoading() {
        loadingLayout.visibility = View.VISIBLE
        loginFormLayout.visibility = View.GONE
    }

    fun showLoginForm() {
        loginFormLayout.visibility = View.VISIBLE
        loadingLayout.visibility = View.GONE
    }

    /**
     * finish drops this screen, so Back from the map does not return to sign-in.
     */
    fun gotoMainActivity() {
        val intent = Intent(this, MapActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun signInUser(identifier: String, password: String) {
        // Local check only: a blank identifier such as three spaces, or a password of length 2
        // such as "ab", shows a toast and returns without calling signIn.
        if (identifier.isBlank() || !isValidPassword(password)) {
            showMessage("Invalid email or password")
            return
        }

        // Show loading state
        showLoading()
        authViewModel.signIn(identifier, password)
    }

    override fun onDestroy() {
        super.onDestroy()
        authStateJob?.cancel()
        tokenStateJob?.cancel()
    }

    /**
     * Length counts every character, spaces included, so "abc" and three spaces both pass.
     */
    private fun isValidPassword(password: String): Boolean = password.length >= 3

    /**
     * Short toast, used for both local validation messages and server errors.
     */
    fun showMessage(message: String) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
    }
}
