"""Stand-in for the Etna2 board's port expander, DAC, ADCs and PRU dump, shared by the command
stand-ins sensorctl, pexout, ppssync and pru1dump in this folder.

The board settings live in a key=value state file ($ETNA2_BOARD_STATE, default
/tmp/etna2-board.state); a later line overrides an earlier one, so appending
"position=Y+" turns the board for the tilt test (positions Z+ Y+ Z- Y- X+ X-, default Z+).
"""
import os
import random

STATE = os.environ.get("ETNA2_BOARD_STATE", "/tmp/etna2-board.state")
FULL = 8388608          # 2^23 counts = 2.5 V at the ADC
ADC_GAIN = 0.9375       # ADC front end gain seen by the DAC test signal
OFFSETS = (2000, -1500, 1000, 0, 0)     # per channel ADC offset, counts
GRAVITY = {"X+": (1, 0, 0), "X-": (-1, 0, 0), "Y+": (0, 1, 0), "Y-": (0, -1, 0),
           "Z+": (0, 0, 1), "Z-": (0, 0, -1)}


def load():
    state = {"input": "N", "range": "2", "signal": "C", "position": "Z+"}
    try:
        with open(STATE) as f:
            for line in f:
                if "=" in line:
                    k, v = line.strip().split("=", 1)
                    state[k] = v
    except OSError:
        pass
    return state


def save(state):
    with open(STATE, "w") as f:
        for k in sorted(state):
            f.write("%s=%s\n" % (k, state[k]))


def dac_volts(dac):
    """DAC code to volts: 30689 codes are 2.4 V, and this DAC is 0.02 V high (it measures
    Min=-2.38 Max=2.42 at codes 2078 and 63457, what daccal reads from /tmp/cal_caldac.txt)."""
    return (dac - 32768) * 2.4 / 30689.0 + 0.02


def levels(state, dac):
    """Mean level in counts of channels 1 to 5 and the noise (counts RMS)."""
    rng = float(state["range"])
    if state["input"] == "S":
        return list(OFFSETS), 4.0
    axes = [state.get("pex_x4") == "1", state.get("pex_y4") == "1", state.get("pex_z4") == "1"]
    if dac is not None and any(axes):
        # pexout <axis> 4 1 puts the DAC straight onto that axis's ADC input
        sig = [dac_volts(dac) * ADC_GAIN / 2.5 * FULL if on else 0.0 for on in axes]
    elif dac is not None:
        # otherwise the DAC drives the sensor's test input: 0.4 g at 2.5 V, scaled by the range
        sig = [dac_volts(dac) / 2.5 * 0.4 / rng * FULL] * 3
    else:
        sig = [g / rng * FULL for g in GRAVITY.get(state["position"], GRAVITY["Z+"])]
    return [OFFSETS[i] + (sig[i] if i < 3 else 0.0) for i in range(5)], 40.0


def sample(level, noise):
    v = int(round(random.gauss(level, noise)))
    return max(-FULL, min(FULL - 1, v))
