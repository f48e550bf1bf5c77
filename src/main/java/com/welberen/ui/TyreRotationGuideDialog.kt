/*
 * Shows a dialog that walks through a four-step tyre rotation for one of four vehicle categories,
 * with an animated diagram, playback controls and a text box for each step.
 * TyreRotationGuideDialog holds all the state: the selected category, the step list built from it,
 * the current step index and an auto-play flag. While auto-play is on, a LaunchedEffect advances
 * the index every 2.8 seconds. The current category and step go to AnimatedDiagramBox, which looks
 * up the step's wheel names in a position map and draws the source, the target and a dot sliding
 * between them. The dialog never hides itself; the caller removes it when onDismiss fires.
 */
package com.welberen.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welberen.data.local.entity.VehicleType
import kotlinx.coroutines.delay

/**
 * Picks the starting category from type and owns all guide state. Both a dismiss request and the
 * confirm button call onDismiss, so the caller must stop composing this dialog to close it.
 */
@Composable
fun TyreRotationGuideDialog(
    type: VehicleType = VehicleType.THREE_WHEELER,
    isDarkMode: Boolean = false,
    onDismiss: () -> Unit
) {
    // Remembered with no key, so type is read only on first composition; a later change to type
    // leaves the user's current choice in place.
    val selectedCategory = remember {
        mutableStateOf(
            when (type) {
                VehicleType.THREE_WHEELER -> RotationCategory.THREE_WHEELER
                VehicleType.CAR, VehicleType.VAN -> RotationCategory.CAR_FWD
                VehicleType.SUV -> RotationCategory.SUV_RWD
                VehicleType.TRUCK, VehicleType.BUS -> RotationCategory.TRUCK_BUS
                // Motorbikes share the three-wheeler guide, so they get the Front/Spare/Rear
                // layout rather than a separate two-wheel one.
                VehicleType.MOTORBIKE -> RotationCategory.THREE_WHEELER
            }
        )
    }

    // Read once per composition, so the step list, the index key and the diagram all see the same
    // category.
    val category = selectedCategory.value
    // Rebuilt only when category changes. Every list holds exactly four steps, and their wheel
    // name strings must match keys in the position maps of AnimatedDiagramBox, or that step draws
    // no path.
    val steps = remember(category) {
        when (category) {
            // The four moves form one cycle, Front to Spare to Rear Right to Rear Left and back to
            // Front, so each of the four slots is emptied once and filled once.
            RotationCategory.THREE_WHEELER -> listOf(
                RotationStep(1, "Front (F)", "Spare (SP)", 
                    "Step 1: Front ➔ Spare Wheel",
                    "පියවර 1: ඉදිරිපස රෝදය ➔ Spare Wheel",
                    "ඉදිරිපස (Front) රෝදය ගලවා අමතර රෝදය (Spare) තබන ස්ථානයට දමන්න."),
                RotationStep(2, "Spare (SP)", "Rear Right (RR)", 
                    "Step 2: Spare ➔ Rear Right",
                    "පියවර 2: Spare Wheel ➔ පසුපස දකුණ",
                    "අමතර රෝදය (Spare Wheel) පසුපස දකුණු පස (Rear Right) රෝදයට දමන්න."),
                RotationStep(3, "Rear Right (RR)", "Rear Left (RL)", 
                    "Step 3: Rear Right ➔ Rear Left",
                    "පියවර 3: පසුපස දකුණ ➔ පසුපස වම",
                    "පසුපස දකුණු රෝදය පසුපස වම් පස (Rear Left) රෝදයට දමන්න."),
                RotationStep(4, "Rear Left (RL)", "Front (F)", 
                    "Step 4: Rear Left ➔ Front",
                    "පියවර 4: පසුපස වම ➔ ඉදිරිපස",
                    "පසුපස වම් රෝදය ගලවා ඉදිරිපස (Front) රෝදය ලෙස සවිකරන්න.")
            )
            // Front wheels move straight back and rear wheels cross to the opposite front side;
            // each of the four positions appears once as a source and once as a target.
            RotationCategory.CAR_FWD -> listOf(
                RotationStep(1, "Front Left (FL)", "Rear Left (RL)", 
                    "Step 1: Front Left ➔ Rear Left",
                    "පියවර 1: ඉදිරිපස වම ➔ පසුපස වම",
                    "ඉදිරිපස වම් රෝදය කෙලින්ම පසුපස වම් පස රෝදයට දමන්න."),
                RotationStep(2, "Front Right (FR)", "Rear Right (RR)", 
                    "Step 2: Front Right ➔ Rear Right",
                    "පියවර 2: ඉදිරිපස දකුණ ➔ පසුපස දකුණ",
                    "ඉදිරිපස දකුණු රෝදය කෙලින්ම පසුපස දකුණු පස රෝදයට දමන්න."),
                RotationStep(3, "Rear Left (RL)", "Front Right (FR)", 
                    "Step 3: Rear Left ➔ Front Right (Cross)",
                    "පියවර 3: පසුපස වම ➔ ඉදිරිපස දකුණ (Cross)",
                    "පසුපස වම් රෝදය මාරුවෙන් ඉදිරිපස දකුණු පස රෝදයට දමන්න."),
                RotationStep(4, "Rear Right (RR)", "Front Left (FL)", 
                    "Step 4: Rear Right ➔ Front Left (Cross)",
                    "පියවර 4: පසුපස දකුණ ➔ ඉදිරිපස වම (Cross)",
                    "පසුපස දකුණු රෝදය මාරුවෙන් ඉදිරිපස වම් පස රෝදයට දමන්න.")
            )
            // Mirror of the front-wheel-drive pattern: rear wheels move straight forward and front
            // wheels cross to the opposite rear side.
            RotationCategory.SUV_RWD -> listOf(
                RotationStep(1, "Rear Left (RL)", "Front Left (FL)", 
                    "Step 1: Rear Left ➔ Front Left",
                    "පියවර 1: පසුපස වම ➔ ඉදිරිපස වම",
                    "පසුපස වම් රෝදය කෙලින්ම ඉදිරිපස වම් පස රෝදයට දමන්න."),
                RotationStep(2, "Rear Right (RR)", "Front Right (FR)", 
                    "Step 2: Rear Right ➔ Front Right",
                    "පියවර 2: පසුපස දකුණ ➔ ඉදිරිපස දකුණ",
                    "පසුපස දකුණු රෝදය කෙලින්ම ඉදිරිපස දකුණු පස රෝදයට දමන්න."),
                RotationStep(3, "Front Left (FL)", "Rear Right (RR)", 
                    "Step 3: Front Left ➔ Rear Right (Cross)",
                    "පියවර 3: ඉදිරිපස වම ➔ පසුපස දකුණ (Cross)",
                    "ඉදිරිපස වම් රෝදය මාරුවෙන් පසුපස දකුණු පස රෝදයට දමන්න."),
                RotationStep(4, "Front Right (FR)", "Rear Left (RL)", 
                    "Step 4: Front Right ➔ Rear Left (Cross)",
                    "පියවර 4: ඉදිරිපස දකුණ ➔ පසුපස වම (Cross)",
                    "ඉදිරිපස දකුණු රෝදය මාරුවෙන් පසුපස වම් පස රෝදයට දමන්න.")
            )
            // The diagram shows only four wheels, so the inner and outer rear names are drawn at
            // the same rear positions; steps 1 and 3 both touch the on-screen rear-left slot.
            RotationCategory.TRUCK_BUS -> listOf(
                RotationStep(1, "Front Left", "Outer Rear Left", 
                    "Step 1: Front Left ➔ Outer Rear Left",
                    "පියවර 1: ඉදිරිපස වම ➔ පිටත පසුපස වම",
                    "ඉදිරිපස වම් රෝදය පිටත පසුපස වම් රෝදය ලෙස දමන්න."),
                RotationStep(2, "Front Right", "Outer Rear Right", 
                    "Step 2: Front Right ➔ Outer Rear Right",
                    "පියවර 2: ඉදිරිපස දකුණ ➔ පිටත පසුපස දකුණ",
                    "ඉදිරිපස දකුණු රෝදය පිටත පසුපස දකුණු රෝදය ලෙස දමන්න."),
                RotationStep(3, "Inner Rear Left", "Front Left", 
                    "Step 3: Inner Rear ➔ Front Left",
                    "පියවර 3: ඇතුළත පසුපස වම ➔ ඉදිරිපස වම",
                    "ඇතුළත පසුපස වම් රෝදය ඉදිරිපස වම් රෝදය ලෙස දමන්න."),
                RotationStep(4, "Inner Rear Right", "Front Right", 
                    "Step 4: Inner Rear ➔ Front Right",
                    "පියවර 4: ඇතුළත පසුපස දකුණ ➔ ඉදිරිපස දකුණ",
                    "ඇතුළත පසුපස දකුණු රෝදය ඉදිරිපස දකුණු රෝදය ලෙස දමන්න.")
            )
        }
    }

    // Keyed on category, so picking another category resets the index to 0 in the same composition
    // that builds the new list, which keeps steps[currentStepIndex] in range even if the lists had
    // different lengths.
    var currentStepIndex by remember(category) { mutableIntStateOf(0) }
    // Not keyed, so auto-play keeps its on or off state across category changes; it starts on.
    var isAutoPlaying by remember { mutableStateOf(true) }

    // Because currentStepIndex is a key, each advance cancels and restarts this effect, giving one
    // fresh wait per step. A manual skip, a play toggle or a category change also restarts the
    // wait, and leaving composition cancels it.
    LaunchedEffect(isAutoPlaying, category, currentStepIndex) {
        if (isAutoPlaying) {
            // The 2800 ms wait is longer than the 1200 ms dot animation, so each step shows the
            // dot crossing about two and a third times before the next step.
            delay(2800)
            // Wraps with modulo: with four steps, index 3 becomes (3 + 1) % 4 = 0, so playback
            // loops without end.
            currentStepIndex = (currentStepIndex + 1) % steps.size
        }
    }

    // Only the background and the two text colours depend on isDarkMode; the pills, badge and
    // confirm button below use fixed colours in both modes.
    val bgColor = if (isDarkMode) Color(0xFF1E293B) else Color.White
    val textPrimary = if (isDarkMode) Color.White else Color(0xFF0F172A)
    val textSecondary = if (isDarkMode) Color(0xFF94A3B8) else Color(0xFF64748B)

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = bgColor,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🔄", fontSize = 22.sp)
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    Text(
                        text = "Tyre Rotation Guide",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = textPrimary
                    )
                    Text(
                        text = "Step-by-step visual wheel rotation",
                        fontSize = 11.sp,
                        color = textSecondary
                    )
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Vehicle Category Selector Pills
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // One pill per RotationCategory entry, in declaration order. A pill is
                    // highlighted when it equals the selected category.
                    items(RotationCategory.entries) { cat ->
                        val isSelected = selectedCategory.value == cat
                        Box(
                            modifier = Modifier
                                .background(
                                    color = if (isSelected) Color(0xFF2563EB) else Color(0xFFF1F5F9),
                                    shape = RoundedCornerShape(10.dp)
                                )
                                .border(
                                    width = 1.dp,
                                    color = if (isSelected) Color(0xFF3B82F6) else Color.Transparent,
                                    shape = RoundedCornerShape(10.dp)
                                )
                                .clickable {
                                    // Writing this shared state triggers recomposition, which
                                    // rebuilds steps through remember(category).
                                    selectedCategory.value = cat
                                    // Tapping the category already shown does not change the
                                    // remember key, so this assignment is what sends that tap back
                                    // to step 1.
                                    currentStepIndex = 0
                                }
                                .padding(horizontal = 10.dp, vertical = 5.dp)
                        ) {
                            // Unselected pills use dark text on a light grey fill in both themes.
                            Text(
                                text = "${cat.emoji} ${cat.title}",
                                color = if (isSelected) Color.White else Color(0xFF0F172A),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // Animated Diagram Canvas
                val currentStep = steps[currentStepIndex]
                // The diagram takes its category from the same state as the steps, so the position
                // map it chooses matches the wheel names in currentStep.
                AnimatedDiagramBox(selectedCategory.value, currentStep, isDarkMode)

                // Progress & Playback Controls
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Going back from the first step wraps to the last: index 0 becomes steps.size
                    // - 1 = 3. Any manual skip also stops auto-play, so the effect does not move
                    // past the step the user chose.
                    IconButton(
                        onClick = {
                            currentStepIndex = if (currentStepIndex > 0) currentStepIndex - 1 else steps.size - 1
                            isAutoPlaying = false
                        },
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(Icons.Default.SkipPrevious, "Previous", tint = textPrimary)
                    }

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Step badge
                        Surface(
                            shape = CircleShape,
                            color = Color(0xFF10B981)
                        ) {
                            // indexOf returns the first element equal to currentStep. The four
                            // steps in each list differ, so this shows currentStepIndex + 1, for
                            // example "Step 2 / 4" at index 1.
                            Text(
                                text = "Step ${steps.indexOf(currentStep) + 1} / ${steps.size}",
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                            )
                        }

                        // Toggling changes an effect key, so resuming waits a full 2.8 seconds
                        // before the next advance instead of jumping at once.
                        IconButton(
                            onClick = { isAutoPlaying = !isAutoPlaying },
                            modifier = Modifier.size(36.dp)
                        ) {
                            // No tint is passed here, unlike the two skip icons, so this icon uses
                            // the default content colour.
                            Icon(
                                if (isAutoPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                "Play/Pause"
                            )
                        }
                    }

                    // The forward skip wraps the same way as auto-play, from index 3 to 0, and
                    // pauses playback.
                    IconButton(
                        onClick = {
                            currentStepIndex = (currentStepIndex + 1) % steps.size
                            isAutoPlaying = false
                        },
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(Icons.Default.SkipNext, "Next", tint = textPrimary)
                    }
                }

                // Detail Description Box
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = if (isDarkMode) Color(0xFF0F172A) else Color(0xFFF1F5F9),
                    border = BorderStroke(1.dp, if (isDarkMode) Color(0xFF334155) else Color(0xFFE2E8F0))
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        // The heading is the English step title and the body below is the Sinhala
                        // instruction for the same move.
                        Text(
                            text = currentStep.titleEn,
                            color = Color(0xFF3B82F6),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = currentStep.descriptionSi,
                            color = textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 18.sp
                        )
                    }
                }

                // Pro Tip banner
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = if (isDarkMode) Color(0xFF064E3B).copy(alpha = 0.4f) else Color(0xFFD1FAE5),
                            shape = RoundedCornerShape(12.dp)
                        )
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Info, null, modifier = Modifier.size(16.dp), tint = Color(0xFF059669))
                    // The tip depends only on whether the three-wheeler category is selected; the
                    // other three categories share one text.
                    Text(
                        text = if (selectedCategory.value == RotationCategory.THREE_WHEELER) "💡 Pro Tip: Front tyre 22 PSI | Rear tyres 32 PSI pressure check!" else "💡 Pro Tip: Re-balance tyres & align front wheels every 10,000 km.",
                        color = if (isDarkMode) Color(0xFF34D399) else Color(0xFF065F46),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onDismiss, 
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
                shape = RoundedCornerShape(12.dp)
            ) {
                // Uses the same callback as onDismissRequest, so a confirm tap ends the dialog the
                // same way as a tap outside or a back press.
                Text("OK, Got It", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    )
}

/**
 * Draws a top view of the vehicle for one step: every wheel slot, the source in amber, the target
 * in green, a dashed line between them and a dot travelling along it. It keeps no step state; only
 * the pulse animation lives here.
 */
@Composable
fun AnimatedDiagramBox(
    category: RotationCategory,
    step: RotationStep,
    isDarkMode: Boolean
) {
    // The transition runs while this composable is shown and is not synchronised with the dialog's
    // step timer.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // Runs from 0 to 1 over 1200 ms with FastOutSlowInEasing, so the dot speeds up out of the
    // source and slows into the target. It then snaps back to 0, so each pass restarts at the
    // source.
    val pulseValue by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "pulseProgress"
    )

    // The 180 dp box centres a 160 dp square canvas inside it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .background(
                color = if (isDarkMode) Color(0xFF0B1424) else Color(0xFFF8FAFC),
                shape = RoundedCornerShape(18.dp)
            )
            .border(
                width = 1.dp,
                color = if (isDarkMode) Color(0xFF334155) else Color(0xFFE2E8F0),
                shape = RoundedCornerShape(18.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        // All positions are fractions of the canvas size, while radii and stroke widths are raw
        // pixels, so wheels look smaller on denser screens.
        Canvas(modifier = Modifier.size(160.dp)) {
            val width = size.width
            val height = size.height

            // The moving dot uses the same green as the target wheel and the step badge.
            val activeColor = Color(0xFF10B981)
            val idleWheelColor = if (isDarkMode) Color(0xFF475569) else Color(0xFFCBD5E1)
            val vehicleBodyColor = if (isDarkMode) Color(0xFF1E293B) else Color(0xFFE2E8F0)
            val rimColor = Color.White

            // Only the three-wheeler category gets the round body and its own name map; every
            // other category uses the four-wheel layout.
            if (category == RotationCategory.THREE_WHEELER) {
                // Top view for three wheeler
                val centerX = width * 0.5f
                // On a 400 by 400 pixel canvas: Front sits at (200, 80), Rear Left at (100, 280),
                // Rear Right at (300, 280) and Spare at (200, 340), and the body circle has radius
                // 168 around (200, 220).
                val posF = Offset(centerX, height * 0.2f)
                val posRL = Offset(width * 0.25f, height * 0.7f)
                val posRR = Offset(width * 0.75f, height * 0.7f)
                val posSP = Offset(centerX, height * 0.85f)

                // Draw Body
                drawCircle(
                    color = vehicleBodyColor,
                    radius = width * 0.42f,
                    center = Offset(centerX, height * 0.55f)
                )

                // Wheel positions by name
                val wheels = mapOf(
                    "Front (F)" to posF,
                    "Rear Left (RL)" to posRL,
                    "Rear Right (RR)" to posRR,
                    "Spare (SP)" to posSP
                )

                // Animated moving wheel
                val fromOffset = wheels[step.fromWheel]
                // Keys must match the step strings exactly; a name not in the map gives null.
                val toOffset = wheels[step.toWheel]
                // If either end is unknown, no line or dot is drawn for the move, but the wheels
                // are still drawn.
                if (fromOffset != null && toOffset != null) {
                    // Draw dashed trajectory line
                    drawLine(
                        color = activeColor.copy(alpha = 0.6f),
                        start = fromOffset,
                        end = toOffset,
                        strokeWidth = 4f,
                        cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
                    )
                    
                    // Draw pulsing moving dot
                    val movingOffset = Offset(
                        x = fromOffset.x + (toOffset.x - fromOffset.x) * pulseValue,
                        y = fromOffset.y + (toOffset.y - fromOffset.y) * pulseValue
                    )
                    // Linear interpolation between the two ends. For Front (200, 80) to Spare
                    // (200, 340) at pulse 0.5, the dot sits at (200, 210); any easing comes from
                    // pulseValue, not from this formula.
                    drawCircle(
                        color = activeColor,
                        radius = 8f,
                        center = movingOffset
                    )
                }

                // Draw individual static tyres
                wheels.forEach { (name, offset) ->
                    val isTarget = step.toWheel == name
                    // In this branch, slots are matched by name, so only exact step strings
                    // highlight a wheel.
                    val isSource = step.fromWheel == name
                    // Target is checked first, so a slot that was both source and target would
                    // show green.
                    val color = if (isTarget) Color(0xFF10B981) else if (isSource) Color(0xFFF59E0B) else idleWheelColor
                    
                    // Each tyre is a 14 px filled circle with a white 6 px rim drawn over it, so
                    // the rim must be drawn after the tyre to stay visible.
                    drawCircle(
                        color = color,
                        radius = 14f,
                        center = offset
                    )
                    drawCircle(
                        color = rimColor,
                        radius = 6f,
                        center = offset
                    )
                }
            } else {
                // Car / SUV / truck 4-wheel view
                val frontLeft = Offset(width * 0.3f, height * 0.25f)
                // On a 400 px canvas the wheels sit at x 120 and 280 and y 100 and 300, inside a
                // body rectangle spanning x 100 to 300 and y 80 to 320.
                val frontRight = Offset(width * 0.7f, height * 0.25f)
                val rearLeft = Offset(width * 0.3f, height * 0.75f)
                val rearRight = Offset(width * 0.7f, height * 0.75f)

                // Draw Body shape
                drawRoundRect(
                    color = vehicleBodyColor,
                    topLeft = Offset(width * 0.25f, height * 0.2f),
                    size = androidx.compose.ui.geometry.Size(width * 0.5f, height * 0.6f),
                    cornerRadius = CornerRadius(16f, 16f)
                )

                // Wheel positions by name
                val allWheels = mapOf(
                    "Front Left (FL)" to frontLeft,
                    "Front Left" to frontLeft,
                    "Front Right (FR)" to frontRight,
                    "Front Right" to frontRight,
                    "Rear Left (RL)" to rearLeft,
                    "Outer Rear Left" to rearLeft,
                    "Inner Rear Left" to rearLeft,
                    "Rear Right (RR)" to rearRight,
                    "Outer Rear Right" to rearRight,
                    "Inner Rear Right" to rearRight
                )

                // Animated rotating dot
                val fromOffset = allWheels[step.fromWheel]
                // The labelled car names and the plain truck names both resolve here, with inner
                // and outer rear names sharing one position, so all three non-three-wheeler
                // categories use this one map.
                val toOffset = allWheels[step.toWheel]
                // On a 400 px canvas, the truck move Inner Rear Left to Front Left gives a
                // vertical line from (120, 300) to (120, 100).
                if (fromOffset != null && toOffset != null) {
                    // Draw dashed trajectory line
                    drawLine(
                        color = activeColor.copy(alpha = 0.6f),
                        start = fromOffset,
                        end = toOffset,
                        strokeWidth = 4f,
                        cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
                    )
                    
                    // Draw dot traveling along path
                    val movingOffset = Offset(
                        x = fromOffset.x + (toOffset.x - fromOffset.x) * pulseValue,
                        y = fromOffset.y + (toOffset.y - fromOffset.y) * pulseValue
                    )
                    // Same interpolation as the three-wheeler branch; at pulse 0.25 on that truck
                    // move the dot is at (120, 250).
                    drawCircle(
                        color = activeColor,
                        radius = 8f,
                        center = movingOffset
                    )
                }

                // Draw wheels
                listOf(
                    "Front Left (FL)" to frontLeft,
                    "Front Right (FR)" to frontRight,
                    "Rear Left (RL)" to rearLeft,
                    "Rear Right (RR)" to rearRight
                ).forEach { (name, offset) ->
                    val isSource = allWheels[step.fromWheel] == offset
                    // Slots are matched by resolved position rather than by name, so a truck step
                    // naming Outer Rear Left still lights the slot listed as Rear Left (RL). The
                    // names in this list only pair each slot with its offset.
                    val isTarget = allWheels[step.toWheel] == offset
                    // As in the three-wheeler branch, green wins over amber if both ends resolve
                    // to the same slot.
                    val color = if (isTarget) Color(0xFF10B981) else if (isSource) Color(0xFFF59E0B) else idleWheelColor
                    
                    drawCircle(
                        color = color,
                        radius = 14f,
                        center = offset
                    )
                    drawCircle(
                        color = rimColor,
                        radius = 6f,
                        center = offset
                    )
                }
            }
        }
    }
}
