package com.melvifen.codexnative.data

/** État de la saisie vocale : inactive, enregistrement ou transcription. */
enum class DictationPhase { IDLE, RECORDING, TRANSCRIBING }
