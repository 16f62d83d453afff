package com.example.screenx.manager.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.screenx.manager.firebase.AuthRepository
import com.example.screenx.manager.firebase.DirectoryBackupRepository
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.launch

/** Sign-in and registration for the cloud backup of the device directory. */
@Composable
fun AuthScreen(onBack: () -> Unit, onSuccess: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Sign-in and registration end the same way: on success the backed-up codes are merged into the
    // local directory before leaving; a failure shows AuthRepository's message.
    fun submit(call: suspend () -> Result<FirebaseUser>) {
        busy = true
        message = null
        scope.launch {
            call().onSuccess {
                DirectoryBackupRepository.restoreIntoLocalIndex(context)
                onSuccess()
            }.onFailure { message = it.message }
            busy = false
        }
    }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TextButton(onClick = onBack, content = authBackLabel)
            Text(
                "Cloud backup imenika",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = authEmailText,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                shape = RoundedCornerShape(10.dp)
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = authPasswordText,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = RoundedCornerShape(10.dp)
            )
            message?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.height(24.dp), strokeWidth = 2.dp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { submit { AuthRepository.signIn(context, email, password) } },
                    enabled = !busy
                ) { Text("Prijava") }
                OutlinedButton(
                    onClick = { submit { AuthRepository.signUp(context, email, password) } },
                    enabled = !busy
                ) { Text("Registracija") }
            }
            TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        message = AuthRepository.sendPasswordReset(context, email).fold(
                            onSuccess = { "Poslan je email za promjenu lozinke." },
                            onFailure = { it.message }
                        )
                        busy = false
                    }
                },
                enabled = !busy,
                content = authForgotPasswordLabel
            )
        }
    }
}

/** The directory's entry to the cloud backup: sign in while signed out, the account and sign-out while in. */
@Composable
fun CloudBackupAccount(onAuthClick: () -> Unit) {
    val context = LocalContext.current
    var email by remember { mutableStateOf(AuthRepository.currentUser(context)?.email) }
    val signedIn = email
    if (signedIn == null) {
        TextButton(onClick = onAuthClick, content = authCloudBackupLabel)
    } else {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("☁ $signedIn", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = {
                AuthRepository.signOut(context)
                email = null
            }, content = authLogoutLabel)
        }
    }
}
