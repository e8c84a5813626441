package co.gartevo.credential.sdk;

/*
Marker for parsed Structure 8 responses received from the card
 */
interface ICTStructure8Response {
}
